/*
 * Stand-in for Minecraft's PlayerSkinDrawer (class_7532): draws a plain face square (skin, hair
 * band, two eyes) whose colours come from the skin id.
 */
package net.minecraft;

public final class class_7532 {
    public static void method_52722(class_332 draw, class_2960 skin, int x, int y, int size) {
        int hash = skin.hashCode(), eye = Math.max(1, size / 8);
        draw.method_25294(x, y, x + size, y + size, 0xFFB08060 + (hash & 0x1F1F1F));
        draw.method_25294(x, y, x + size, y + size / 4, 0xFF000000 | (hash >>> 8) & 0x5F5F5F);
        draw.method_25294(x + size / 4, y + size / 2, x + size / 4 + eye, y + size / 2 + eye, 0xFF2A2A6A);
        draw.method_25294(x + size * 3 / 4 - eye, y + size / 2, x + size * 3 / 4, y + size / 2 + eye, 0xFF2A2A6A);
    }
}
