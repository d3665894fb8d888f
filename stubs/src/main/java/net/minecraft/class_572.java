/*
 * Stand-in for Minecraft's BipedEntityModel (class_572): six parts at the usual biped pivots
 * (pixels); method_17087 (setAngles) leaves them as they are.
 */
package net.minecraft;

import java.util.List;
import java.util.Map;

public class class_572<T extends class_10034> {
    public final class_630 field_3398 = part(0, 0), field_3391 = part(0, 0), field_27433 = part(5, 2), field_3401 = part(-5, 2),
            field_3397 = part(1.9f, 12), field_3392 = part(-1.9f, 12);

    private static class_630 part(float x, float y) {
        class_630 part = new class_630(List.of(), Map.of());
        part.pivotX = x; part.pivotY = y;
        return part;
    }
    public void method_17087(T state) {}
}
