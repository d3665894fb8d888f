/* Stand-in for Minecraft's ModelPartData (class_5610): cuboids, a transform and named children; bake makes the part. */
package net.minecraft;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Bakes without a texture size and keeps cuboids as raw arrays, unlike Minecraft's createPart,
 * which takes the texture width and height.
 */
public class class_5610 {
    private final List<float[]> cuboids;
    private final class_5603 transform;
    private final Map<String, class_5610> children = new LinkedHashMap<>();

    class_5610(List<float[]> cuboids, class_5603 transform) { this.cuboids = cuboids; this.transform = transform; }

    public class_5610 method_32117(String name, class_5606 builder, class_5603 transform) {
        class_5610 child = new class_5610(List.copyOf(builder.cuboids), transform);
        children.put(name, child);
        return child;
    }
    class_630 bake() {
        Map<String, class_630> parts = new LinkedHashMap<>();
        children.forEach((name, child) -> parts.put(name, child.bake()));
        class_630 part = new class_630(cuboids, parts);
        part.pivotX = transform.x(); part.pivotY = transform.y(); part.pivotZ = transform.z();
        part.pitch = transform.pitch(); part.yaw = transform.yaw(); part.roll = transform.roll();
        return part;
    }
}
