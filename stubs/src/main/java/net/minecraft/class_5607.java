/* Stand-in for Minecraft's TexturedModelData (class_5607): model data with a texture size; method_32109 bakes it. */
package net.minecraft;

public class class_5607 {
    private final class_5609 data;
    public final int textureWidth, textureHeight;

    private class_5607(class_5609 data, int width, int height) { this.data = data; textureWidth = width; textureHeight = height; }

    public static class_5607 method_32110(class_5609 data, int width, int height) { return new class_5607(data, width, height); }
    public class_630 method_32109() { return data.method_32111().bake(); }
}
