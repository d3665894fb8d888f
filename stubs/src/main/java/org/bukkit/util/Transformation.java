/* Stand-in for Bukkit's org.bukkit.util.Transformation: a display entity's translation, rotations and scale. */
package org.bukkit.util;

import org.joml.Quaternionf;
import org.joml.Vector3f;

public class Transformation {
    private final Vector3f translation, scale; private final Quaternionf left, right;
    public Transformation(Vector3f translation, Quaternionf left, Vector3f scale, Quaternionf right) { this.translation = translation; this.left = left; this.scale = scale; this.right = right; }
    /**
     * Unlike Bukkit's text, omits the right rotation; left shown as Euler degrees.
     */
    @Override public String toString() { return "t=" + translation.toString(java.text.NumberFormat.getNumberInstance()) + " s=" + scale.toString(java.text.NumberFormat.getNumberInstance())
            + " r=" + left.getEulerAnglesXYZ(new Vector3f()).mul((float) (180 / Math.PI)).toString(new java.text.DecimalFormat("0")); }
}
