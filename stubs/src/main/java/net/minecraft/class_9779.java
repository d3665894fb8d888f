/* Stand-in for the tick counter HUD render callbacks receive (class_9779); it carries nothing here. */
package net.minecraft;

public interface class_9779 {}
