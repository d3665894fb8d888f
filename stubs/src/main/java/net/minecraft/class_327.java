/*
 * Stand-in for Minecraft's TextRenderer (class_327), with a fixed-width rule: every code point is
 * WIDTH pixels wide and a line is 9 high. method_1728 wraps at spaces (cutting words longer than a
 * line) into lines whose accept visits each code point.
 */
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public class class_327 {
    public static final int WIDTH = 6;

    public int method_1727(String text) { return text == null ? 0 : text.codePointCount(0, text.length()) * WIDTH; }

    public String method_27523(String text, int width) {
        int fit = Math.max(0, width / WIDTH);
        return text.codePointCount(0, text.length()) <= fit ? text : text.substring(0, text.offsetByCodePoints(0, fit));
    }

    public List<class_5481> method_1728(class_2561 text, int width) {
        int fit = Math.max(1, width / WIDTH);
        List<class_5481> lines = new ArrayList<>();
        StringBuilder line = new StringBuilder();
        for (String word : text.getString().split(" ", -1)) {
            if (line.length() > 0 && line.length() + 1 + word.length() > fit) { lines.add(ordered(line.toString())); line.setLength(0); }
            for (; word.length() > fit; word = word.substring(fit)) lines.add(ordered(word.substring(0, fit)));
            if (line.length() > 0) line.append(' ');
            line.append(word);
        }
        lines.add(ordered(line.toString()));
        return lines;
    }

    private static class_5481 ordered(String line) {
        return visitor -> {
            int[] points = line.codePoints().toArray();
            for (int i = 0; i < points.length; i++) if (!visitor.accept(i, null, points[i])) return false;
            return true;
        };
    }
}
