// Stand-in for Minecraft 1.12.2's FontRenderer (host stand-in, written from the mod's calls): text is
// measured with a fixed advance of 6 px per character (formatting codes take none), so layout code
// gets real numbers; drawing draws nothing and answers the end x as the host does.
package net.minecraft.client.gui;

import java.util.List;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;

public class FontRenderer {
    /** The advance of every character. */
    public static final int ADVANCE = 6;

    /** FONT_HEIGHT */
    public int field_78288_b = 9;

    /** getStringWidth */
    public int func_78256_a(String text) {
        if (text == null) {
            return 0;
        }
        int width = 0;
        for (int i = 0; i < text.length(); i++) {
            // Bold codes add nothing here; Minecraft adds a pixel to each character drawn in bold.
            if (text.charAt(i) == '\u00a7' && i + 1 < text.length()) {
                // A formatting code and its letter take no room.
                i++;
            } else {
                width += ADVANCE;
            }
        }
        return width;
    }

    /** trimStringToWidth: the longest prefix no wider than width */
    public String func_78269_a(String text, int width) {
        int end = 0;
        while (end < text.length() && func_78256_a(text.substring(0, end + 1)) <= width) {
            end++;
        }
        return text.substring(0, end);
    }

    /** listFormattedStringToWidth: wraps at spaces (or mid-word when a word is too long) */
    public List<String> func_78271_c(String text, int width) {
        List<String> lines = new ObjectArrayList<>();
        for (String paragraph : text.split("\n", -1)) {
            String rest = paragraph;
            while (func_78256_a(rest) > width) {
                String head = func_78269_a(rest, width);
                int space = head.lastIndexOf(' ');
                int cut = space > 0 ? space : Math.max(1, head.length());
                // Formatting is not carried over here; Minecraft starts each wrapped line with the
                // colour and style codes still in effect.
                lines.add(rest.substring(0, cut));
                rest = rest.substring(cut).stripLeading();
            }
            lines.add(rest);
        }
        return lines;
    }

    /** drawStringWithShadow */
    public int func_175063_a(String text, float x, float y, int color) {
        return func_175065_a(text, x, y, color, true);
    }

    /** drawString */
    public int func_78276_b(String text, int x, int y, int color) {
        return func_175065_a(text, x, y, color, false);
    }

    /** drawString (float, with or without shadow): the x after the text */
    public int func_175065_a(String text, float x, float y, int color, boolean dropShadow) {
        return (int) x + func_78256_a(text) + (dropShadow ? 1 : 0);
    }

    /** drawSplitString */
    public void func_78279_b(String text, int x, int y, int wrapWidth, int color) {
        for (String line : func_78271_c(text, wrapWidth)) {
            func_78276_b(line, x, y, color);
            y += this.field_78288_b;
        }
    }
}
