/* Stand-in for Minecraft's KeyInput (class_11908): only the GLFW key code the client code reads. */
package net.minecraft;

public record class_11908(int comp_4795) {}
