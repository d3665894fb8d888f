/* Stand-in for Minecraft's RenderLayer (class_1921): only the texture it samples. */
package net.minecraft;

public record class_1921(class_2960 texture) {}
