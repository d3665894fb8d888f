/* Stand-in for Minecraft's TexturedModelData (class_5607): model data (the texture size is not kept); method_32109 bakes it. */
package net.minecraft;

public class class_5607 {
    private final class_5609 data;

    private class_5607(class_5609 data) { this.data = data; }

    public static class_5607 method_32110(class_5609 data, int width, int height) { return new class_5607(data); }
    public class_630 method_32109() { return data.method_32111().bake(); }
}
