/*
 * Stand-in for Minecraft's Window (class_1041): a handle, the GUI size and the keys held down
 * (what GLFW would answer for glfwGetKey).
 */
package net.minecraft;

import java.util.HashSet;
import java.util.Set;

public class class_1041 {
    private final long handle;
    public final int width, height;
    public final Set<Integer> held = new HashSet<>();

    public class_1041(long handle, int width, int height) { this.handle = handle; this.width = width; this.height = height; }
    public long method_4490() { return handle; }
}
