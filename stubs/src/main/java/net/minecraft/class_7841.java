/* Stand-in for Minecraft's button narration supplier (class_7841); the stand-in narrates nothing. */
package net.minecraft;

public interface class_7841 {}
