/*
 * Stand-in for Minecraft's render command queue (class_11659): nothing is drawn; each submitted
 * model part is listed as a line in submitted (cuboids, where its pivot lands, texture, light,
 * glint).
 */
package net.minecraft;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.joml.Vector3f;

public class class_11659 {
    public final List<String> submitted = new ArrayList<>();

    public void method_73493(class_630 part, class_4587 matrices, class_1921 layer, int light, int overlay, Object sprite, boolean sheeted, boolean glint) {
        Vector3f at = matrices.top().transformPosition(part.pivotX / 16, part.pivotY / 16, part.pivotZ / 16, new Vector3f());
        submitted.add(String.format(Locale.ROOT, "part cubes=%d at=%.3f,%.3f,%.3f texture=%s light=%d glint=%b",
                part.cuboids.size(), at.x, at.y, at.z, layer.texture(), light, glint));
    }
}
