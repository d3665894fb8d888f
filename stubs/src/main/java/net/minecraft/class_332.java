/*
 * Stand-in for Minecraft's DrawContext (class_332): draws into a BufferedImage of the GUI size with
 * java.awt, through the JOML pose stack (method_51448). Fills, gradients and outlines are plain
 * rectangles; text is a built-in 5x7 pixel font (printable ASCII; other characters are a small
 * box), one glyph per class_327.WIDTH pixels, with a darker copy one pixel down-right as the shadow,
 * so no system font is needed; items and tooltips are plain boxes. The scissor is a single clip
 * rectangle. texts (the host's way in) lists each text drawn, with its place and scale on screen.
 */
package net.minecraft;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.Objects;

import org.joml.Matrix3x2fStack;

public class class_332 {
    /** Five column bytes per glyph (bit 0 the top row) for code points 32-126. */
    private static final byte[] FONT = HexFormat.of().parseHex(
            "000000000000005F00000007000700147F147F14242A7F2A12231308646236495522500005030000001C2241000041221C00"
            + "082A1C2A0808083E080800503000000808080808006060000020100804023E5149453E00427F400042615149462141454B31"
            + "1814127F1027454545393C4A49493001710905033649494936064949291E0036360000005636000000081422411414141414"
            + "41221408000201510906324979413E7E1111117E7F494949363E414141227F4141221C7F494949417F090901013E41415132"
            + "7F0808087F00417F41002040413F017F081422417F404040407F0204027F7F0408107F3E4141413E7F090909063E4151215E"
            + "7F09192946464949493101017F01013F4040403F1F2040201F7F2018207F631408146303047804036151494543007F414100"
            + "02040810200041417F0004020102044040404040000102040020545454787F484444383844444420384444487F3854545418"
            + "087E0901020C5252523E7F0804047800447D40002040443D007F1028440000417F40007C041804787C080404783844444438"
            + "7C14141408081414187C7C080404084854545420043F4440203C4040207C1C2040201C3C4030403C44281028440C5050503C"
            + "4464544C44000836410000007F000000413608001008081008");
    /** Host side: "TEXT" at X,Y scale S for each text drawn, in screen pixels. */
    public final List<String> texts = new ArrayList<>();
    private final BufferedImage image;
    private final Graphics2D g;
    private final Matrix3x2fStack pose = new Matrix3x2fStack(16);

    public class_332(BufferedImage image) {
        this.image = image;
        g = image.createGraphics();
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
        texts.add(String.format(java.util.Locale.ROOT, "\"%s\" at %d,%d scale %.2f", text, Math.round(pose.m00() * x + pose.m20()), Math.round(pose.m11() * y + pose.m21()), pose.m00()));
        if (shadow) glyphs(text, x + 1, y + 1, (color & 0xFF000000) | ((color & 0xFCFCFC) >> 2));
        glyphs(text, x, y, color);
    }
    private void glyphs(String text, int x, int y, int color) {
        Graphics2D p = pen(new Color(color, true));
        int[] points = text.codePoints().toArray();
        p.setTransform(new AffineTransform());
        for (int i = 0; i < points.length; i++) {
            int left = x + i * class_327.WIDTH;
            if (points[i] < 32 || points[i] > 126) { dot(p, left + 1, y + 2, 3, 3); continue; }
            for (int col = 0; col < 5; col++) for (int row = 0; row < 8; row++)
                if ((FONT[(points[i] - 32) * 5 + col] >> row & 1) != 0) dot(p, left + col, y + row, 1, 1);
        }
    }
    /** A font pixel at least one screen pixel big, so scaled text keeps every stroke. */
    private void dot(Graphics2D p, int x, int y, int w, int h) {
        int left = Math.round(pose.m00() * x + pose.m20()), top = Math.round(pose.m11() * y + pose.m21());
        p.fillRect(left, top, Math.max(1, Math.round(pose.m00() * (x + w) + pose.m20()) - left), Math.max(1, Math.round(pose.m11() * (y + h) + pose.m21()) - top));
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
