/* Stand-in for Minecraft's Item (class_1792): only the type. */
package net.minecraft;

public final class class_1792 {}
