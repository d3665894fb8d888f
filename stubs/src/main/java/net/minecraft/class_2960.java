/*
 * Stand-in for Minecraft's Identifier (class_2960): namespace:path, checked against Minecraft's
 * allowed characters, equal by value.
 */
package net.minecraft;

/**
 * Bad characters throw IllegalArgumentException here, where Minecraft throws its
 * InvalidIdentifierException.
 */
public record class_2960(String method_12836, String method_12832) {
    public class_2960 {
        if (!method_12836.matches("[a-z0-9_.-]+") || !method_12832.matches("[a-z0-9_./-]+"))
            throw new IllegalArgumentException("Non [a-z0-9_.-] character in identifier: " + method_12836 + ":" + method_12832);
    }
    public static class_2960 method_60655(String namespace, String path) { return new class_2960(namespace, path); }
    public static class_2960 method_60654(String id) {
        int colon = id.indexOf(':');
        return colon < 0 ? new class_2960("minecraft", id) : new class_2960(id.substring(0, colon), id.substring(colon + 1));
    }
    @Override public String toString() { return method_12836 + ":" + method_12832; }
}
