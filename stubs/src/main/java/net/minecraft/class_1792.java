/* Stand-in for Minecraft's Item (class_1792): just a name. */
package net.minecraft;

public record class_1792(String name) {}
