/*
 * Stand-in for Minecraft's ModelPart (class_630): pivot (pixels), rotation (radians), cuboids
 * ({x, y, z, sizeX, sizeY, sizeZ, u, v}) and named children. method_22703 moves a matrix stack to
 * the part's pivot and rotation.
 */
package net.minecraft;

import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;

public class class_630 {
    public float pivotX, pivotY, pivotZ, pitch, yaw, roll;
    public final List<float[]> cuboids;
    private final Map<String, class_630> children;

    public class_630(List<float[]> cuboids, Map<String, class_630> children) { this.cuboids = cuboids; this.children = children; }

    public void method_22703(class_4587 matrices) { matrices.top().translate(pivotX / 16, pivotY / 16, pivotZ / 16).rotateZYX(roll, yaw, pitch); }
    public class_630 method_32086(String name) {
        class_630 child = children.get(name);
        if (child == null) throw new NoSuchElementException("Can't find part " + name);
        return child;
    }
}
