// Stand-in of the Paper API: a plain in-memory version of what the plug-in calls.
package org.bukkit;

/** A colour with alpha, red, green and blue parts. */
public final class Color {
    public static final Color WHITE = fromRGB(0xFFFFFF), RED = fromRGB(0xFF0000), ORANGE = fromRGB(0xFFA500),
            YELLOW = fromRGB(0xFFFF00), LIME = fromRGB(0x00FF00), GREEN = fromRGB(0x008000), AQUA = fromRGB(0x00FFFF),
            BLUE = fromRGB(0x0000FF), PURPLE = fromRGB(0x800080), FUCHSIA = fromRGB(0xFF00FF);

    private final int argb;

    private Color(int argb) { this.argb = argb; }

    /**
     * No range checks here: Bukkit's fromRGB rejects bits above the low 24, and its fromARGB
     * rejects parts outside 0 to 255.
     */
    public static Color fromARGB(int a, int r, int g, int b) { return new Color(a << 24 | r << 16 | g << 8 | b); }
    public static Color fromRGB(int r, int g, int b) { return fromARGB(255, r, g, b); }
    public static Color fromRGB(int rgb) { return new Color(0xFF000000 | rgb); }

    @Override
    public boolean equals(Object o) { return o instanceof Color c && c.argb == argb; }

    @Override
    public int hashCode() { return argb; }

    @Override
    public String toString() { return String.format("Color[#%08X]", argb); }
}
