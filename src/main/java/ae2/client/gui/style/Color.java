/*
 * Parses palette colour strings into channels and packs them back into the ARGB int that drawing
 * uses.
 */
package ae2.client.gui.style;

/** A colour of a screen style's palette, written "#RRGGBB" or "#AARRGGBB" in the style. */
public record Color(int r, int g, int b, int a) {
    public static Color parse(String text) {
        if (!text.startsWith("#") || (text.length() != 7 && text.length() != 9)) {
            throw new IllegalArgumentException("Colour must be #RRGGBB or #AARRGGBB: " + text);
        }
        // Parsed as a long, since eight hex digits with a high alpha exceed an int.
        long value = Long.parseLong(text.substring(1), 16);
        // Without an alpha byte the colour is opaque.
        int alpha = text.length() == 9 ? (int) (value >>> 24) & 0xff : 0xff;
        return new Color((int) (value >> 16) & 0xff, (int) (value >> 8) & 0xff, (int) value & 0xff, alpha);
    }

    public int toARGB() {
        return this.a << 24 | this.r << 16 | this.g << 8 | this.b;
    }
}
