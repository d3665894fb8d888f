/* Stand-in for Bukkit's org.bukkit.Color: an ARGB value. */
package org.bukkit;

public final class Color {
    public static final Color WHITE = fromRGB(0xFFFFFF), RED = fromRGB(0xFF0000), GREEN = fromRGB(0x008000),
            BLUE = fromRGB(0x0000FF), YELLOW = fromRGB(0xFFFF00), PURPLE = fromRGB(0x800080), PINK = fromRGB(0xFFC0CB);
    private final int argb;
    private Color(int argb) { this.argb = argb; }
    /**
     * Extra high bits here, and channels outside 0 to 255 below, are masked off, where Bukkit
     * throws IllegalArgumentException.
     */
    public static Color fromRGB(int rgb) { return new Color(0xFF000000 | (rgb & 0xFFFFFF)); }
    public static Color fromRGB(int r, int g, int b) { return fromRGB((r & 255) << 16 | (g & 255) << 8 | (b & 255)); }
    public static Color fromARGB(int a, int r, int g, int b) { return new Color((a & 255) << 24 | (r & 255) << 16 | (g & 255) << 8 | (b & 255)); }
    public int asRGB() { return argb & 0xFFFFFF; }
    public int getRed() { return argb >> 16 & 255; }
    public int getGreen() { return argb >> 8 & 255; }
    public int getBlue() { return argb & 255; }
    @Override public boolean equals(Object o) { return o instanceof Color c && c.argb == argb; }
    @Override public int hashCode() { return argb; }
    @Override public String toString() { return String.format("#%06x", asRGB()); }
}
