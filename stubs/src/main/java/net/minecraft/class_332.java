/*
 * Stand-in for Minecraft's DrawContext (class_332): draws into a BufferedImage of the GUI size with
 * java.awt, through the JOML pose stack (method_51448). Fills, gradients and outlines are plain
 * rectangles; text is java.awt's monospaced font, one glyph per class_327.WIDTH pixels, with a
 * darker copy one pixel down-right as the shadow; items and tooltips are plain boxes. The scissor
 * is a single clip rectangle.
 */
package net.minecraft;

import java.awt.Color;
import java.awt.Font;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.util.List;
import java.util.Objects;

import org.joml.Matrix3x2fStack;

public class class_332 {
    private static final Font FONT = new Font(Font.MONOSPACED, Font.PLAIN, 8);
    private final BufferedImage image;
    private final Graphics2D g;
    private final Matrix3x2fStack pose = new Matrix3x2fStack(16);

    public class_332(BufferedImage image) {
        this.image = image;
        g = image.createGraphics();
        g.setFont(FONT);
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
    }

    public int method_51421() { return image.getWidth(); }
    public int method_51443() { return image.getHeight(); }
    public Matrix3x2fStack method_51448() { return pose; }

    private Graphics2D pen(Paint paint) {
        g.setTransform(new AffineTransform(pose.m00(), pose.m01(), pose.m10(), pose.m11(), pose.m20(), pose.m21()));
        g.setPaint(paint);
        return g;
    }

    public void method_25294(int x1, int y1, int x2, int y2, int color) {
        pen(new Color(color, true)).fillRect(Math.min(x1, x2), Math.min(y1, y2), Math.abs(x2 - x1), Math.abs(y2 - y1));
    }
    public void method_25296(int x1, int y1, int x2, int y2, int top, int bottom) {
        pen(new GradientPaint(0, y1, new Color(top, true), 0, y2, new Color(bottom, true)))
                .fillRect(Math.min(x1, x2), Math.min(y1, y2), Math.abs(x2 - x1), Math.abs(y2 - y1));
    }
    public void method_73198(int x, int y, int w, int h, int color) {
        method_25294(x, y, x + w, y + 1, color); method_25294(x, y + h - 1, x + w, y + h, color);
        method_25294(x, y + 1, x + 1, y + h - 1, color); method_25294(x + w - 1, y + 1, x + w, y + h - 1, color);
    }

    public void method_25300(class_327 font, String text, int centerX, int y, int color) { method_51433(font, text, centerX - font.method_1727(text) / 2, y, color, true); }
    public void method_27534(class_327 font, class_2561 text, int centerX, int y, int color) { method_25300(font, text.getString(), centerX, y, color); }
    public void method_25303(class_327 font, String text, int x, int y, int color) { method_51433(font, text, x, y, color, true); }
    public void method_51433(class_327 font, String text, int x, int y, int color, boolean shadow) {
        if (shadow) glyphs(text, x + 1, y + 1, (color & 0xFF000000) | ((color & 0xFCFCFC) >> 2));
        glyphs(text, x, y, color);
    }
    private void glyphs(String text, int x, int y, int color) {
        Graphics2D p = pen(new Color(color, true));
        int[] points = text.codePoints().toArray();
        for (int i = 0; i < points.length; i++) p.drawString(Character.toString(points[i]), x + i * class_327.WIDTH, y + 7);
    }

    public void method_44379(int x1, int y1, int x2, int y2) { pen(g.getPaint()).setClip(x1, y1, x2 - x1, y2 - y1); }
    public void method_44380() { g.setClip(null); }

    /** An item is a 16-pixel square whose colour comes from its item model id. */
    public void method_51427(class_1799 stack, int x, int y) {
        int hash = Objects.hashCode(stack.method_58694(class_9334.field_54199));
        method_25294(x, y, x + 16, y + 16, 0xFF404040 + (hash & 0x7F7F7F));
        method_73198(x, y, 16, 16, 0xFF202020);
    }

    public void method_51434(class_327 font, List<class_2561> lines, int x, int y) {
        int w = 0, h = lines.size() * 10;
        for (class_2561 line : lines) w = Math.max(w, font.method_1727(line.getString()));
        int left = Math.max(4, Math.min(x + 12, method_51421() - w - 4)), top = Math.max(4, Math.min(y - 12, method_51443() - h - 4));
        method_25294(left - 3, top - 3, left + w + 3, top + h + 1, 0xF0100010);
        method_73198(left - 3, top - 3, w + 6, h + 4, 0xFF5000FF);
        for (int i = 0; i < lines.size(); i++) method_51433(font, lines.get(i).getString(), left, top + i * 10, 0xFFFFFFFF, true);
    }
}
