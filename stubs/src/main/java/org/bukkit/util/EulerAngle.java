/* Stand-in for Bukkit's org.bukkit.util.EulerAngle: three angles in radians. */
package org.bukkit.util;

public record EulerAngle(double getX, double getY, double getZ) {
    public static final EulerAngle ZERO = new EulerAngle(0, 0, 0);
}
