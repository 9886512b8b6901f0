// Stand-in for Paper 1.21.1's org.bukkit.Color: an RGB colour.
package org.bukkit;

public final class Color {
    private final int rgb;

    private Color(int rgb) { this.rgb = rgb; }

    public static Color fromRGB(int red, int green, int blue) {
        if ((red | green | blue) < 0 || red > 255 || green > 255 || blue > 255) {
            throw new IllegalArgumentException("Each colour channel must lie in 0 to 255");
        }
        // Keeps no alpha, unlike Bukkit's opaque fromRGB colour.
        return new Color(red << 16 | green << 8 | blue);
    }

    @Override
    public String toString() { return String.format("#%06x", rgb); }
}
