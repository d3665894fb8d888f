/* Stand-in for Bukkit's org.bukkit.Location: a world position with yaw and pitch. */
package org.bukkit;

import org.bukkit.block.Block;
import org.bukkit.util.Vector;

public class Location implements Cloneable {
    private World world;
    private double x, y, z;
    private float yaw, pitch;

    public Location(World world, double x, double y, double z) { this(world, x, y, z, 0, 0); }
    public Location(World world, double x, double y, double z, float yaw, float pitch) { this.world = world; this.x = x; this.y = y; this.z = z; this.yaw = yaw; this.pitch = pitch; }
    public World getWorld() { return world; }
    public void setWorld(World world) { this.world = world; }
    public double getX() { return x; }
    public double getY() { return y; }
    public double getZ() { return z; }
    public void setY(double y) { this.y = y; }
    public int getBlockX() { return (int) Math.floor(x); }
    public int getBlockY() { return (int) Math.floor(y); }
    public int getBlockZ() { return (int) Math.floor(z); }
    public float getYaw() { return yaw; }
    public float getPitch() { return pitch; }
    public Location setYaw(float yaw) { this.yaw = yaw; return this; }
    public Location setPitch(float pitch) { this.pitch = pitch; return this; }
    public Block getBlock() { return world.getBlockAt(getBlockX(), getBlockY(), getBlockZ()); }
    public Location add(double dx, double dy, double dz) { x += dx; y += dy; z += dz; return this; }
    public Location add(Vector v) { return add(v.getX(), v.getY(), v.getZ()); }
    /**
     * Bukkit throws IllegalArgumentException when the two locations lie in different worlds; this
     * stub ignores the world here, in subtract(Location) and in distanceSquared and distance.
     */
    public Location add(Location l) { return add(l.x, l.y, l.z); }
    public Location subtract(double dx, double dy, double dz) { return add(-dx, -dy, -dz); }
    public Location subtract(Vector v) { return add(-v.getX(), -v.getY(), -v.getZ()); }
    public Location subtract(Location l) { return add(-l.x, -l.y, -l.z); }
    public Location multiply(double m) { x *= m; y *= m; z *= m; return this; }
    public double distanceSquared(Location o) { double dx = x - o.x, dy = y - o.y, dz = z - o.z; return dx * dx + dy * dy + dz * dz; }
    public double distance(Location o) { return Math.sqrt(distanceSquared(o)); }
    public double length() { return Math.sqrt(x * x + y * y + z * z); }
    public Vector toVector() { return new Vector(x, y, z); }
    /** The unit vector that yaw and pitch face, as Minecraft measures them (yaw 0 faces +z). */
    public Vector getDirection() {
        double r = Math.toRadians(yaw), p = Math.toRadians(pitch), xz = Math.cos(p);
        return new Vector(-xz * Math.sin(r), -Math.sin(p), xz * Math.cos(r));
    }
    public Location setDirection(Vector v) {
        double vx = v.getX(), vz = v.getZ();
        if (vx == 0 && vz == 0) { pitch = v.getY() > 0 ? -90 : 90; return this; }
        yaw = (float) Math.toDegrees((Math.atan2(-vx, vz) + 2 * Math.PI) % (2 * Math.PI));
        pitch = (float) Math.toDegrees(Math.atan(-v.getY() / Math.sqrt(vx * vx + vz * vz)));
        return this;
    }
    @Override public Location clone() { try { return (Location) super.clone(); } catch (CloneNotSupportedException e) { throw new AssertionError(e); } }
    @Override public boolean equals(Object o) { return o instanceof Location l && l.world == world && l.x == x && l.y == y && l.z == z && l.yaw == yaw && l.pitch == pitch; }
    @Override public int hashCode() { return java.util.Objects.hash(x, y, z, yaw, pitch); }
    /**
     * Bukkit's toString names the world and gives every coordinate along with yaw and pitch; this
     * stub prints only x, y and z, each to one decimal place.
     */
    @Override public String toString() { return String.format("%.1f,%.1f,%.1f", x, y, z); }
}
