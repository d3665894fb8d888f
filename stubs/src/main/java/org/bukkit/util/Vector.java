/* Stand-in for Bukkit's org.bukkit.util.Vector: a mutable 3D vector. */
package org.bukkit.util;


public class Vector implements Cloneable {
    private double x, y, z;
    public Vector() {}
    public Vector(double x, double y, double z) { this.x = x; this.y = y; this.z = z; }
    public double getX() { return x; }
    public double getY() { return y; }
    public double getZ() { return z; }
    public Vector setY(double y) { this.y = y; return this; }
    public Vector add(Vector v) { x += v.x; y += v.y; z += v.z; return this; }
    public Vector subtract(Vector v) { x -= v.x; y -= v.y; z -= v.z; return this; }
    public Vector multiply(double m) { x *= m; y *= m; z *= m; return this; }
    public Vector multiply(Vector v) { x *= v.x; y *= v.y; z *= v.z; return this; }
    public double dot(Vector v) { return x * v.x + y * v.y + z * v.z; }
    public double lengthSquared() { return x * x + y * y + z * z; }
    public double length() { return Math.sqrt(lengthSquared()); }
    public double distance(Vector v) { return Math.sqrt(distanceSquared(v)); }
    public double distanceSquared(Vector v) { double dx = x - v.x, dy = y - v.y, dz = z - v.z; return dx * dx + dy * dy + dz * dz; }
    /**
     * A zero vector stays zero here; Bukkit divides by the length anyway, giving NaN components.
     */
    public Vector normalize() { double l = length(); if (l > 0) multiply(1 / l); return this; }
    public Vector crossProduct(Vector v) { double cx = y * v.z - z * v.y, cy = z * v.x - x * v.z, cz = x * v.y - y * v.x; x = cx; y = cy; z = cz; return this; }
    public Vector getCrossProduct(Vector v) { return clone().crossProduct(v); }
    @Override public Vector clone() { try { return (Vector) super.clone(); } catch (CloneNotSupportedException e) { throw new AssertionError(e); } }
    /**
     * Exact comparison here; Bukkit treats components within a small epsilon as equal.
     */
    @Override public boolean equals(Object o) { return o instanceof Vector v && v.x == x && v.y == y && v.z == z; }
    @Override public int hashCode() { return java.util.Objects.hash(x, y, z); }
    @Override public String toString() { return x + "," + y + "," + z; }
}
