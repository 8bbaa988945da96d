/* Stand-in for the Spigot 1.21 API class org.bukkit.Color: an immutable ARGB colour. */
package org.bukkit;

/**
 * Packs four channels, each checked to lie within 0-255, into one int with alpha in the top byte;
 * equals, hashCode and toString all work from that packed value.
 */
public final class Color {

    private final int alpha;
    private final int red;
    private final int green;
    private final int blue;

    private Color(int alpha, int red, int green, int blue) {
        check(alpha, "Alpha");
        check(red, "Red");
        check(green, "Green");
        check(blue, "Blue");
        this.alpha = alpha;
        this.red = red;
        this.green = green;
        this.blue = blue;
    }

    private static void check(int value, String what) {
        if (value < 0 || value > 255) {
            throw new IllegalArgumentException(what + " is not between 0-255: " + value);
        }
    }

    public static Color fromARGB(int alpha, int red, int green, int blue) {
        return new Color(alpha, red, green, blue);
    }

    public int asARGB() {
        return alpha << 24 | red << 16 | green << 8 | blue;
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof Color other && asARGB() == other.asARGB();
    }

    @Override
    public int hashCode() {
        return asARGB();
    }

    @Override
    public String toString() {
        return "Color:[argb0x" + Integer.toHexString(asARGB()).toUpperCase() + "]";
    }
}
