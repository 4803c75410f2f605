// Stand-in for Minecraft 1.12.2's TextFormatting (host stand-in, written from the mod's calls): the
// section-sign formatting codes.
package net.minecraft.util.text;

public enum TextFormatting {
    GOLD('6'),
    GRAY('7'),
    RED('c'),
    WHITE('f'),
    RESET('r');

    private final String text;

    TextFormatting(char code) {
        this.text = "\u00a7" + code;
    }

    @Override
    public String toString() {
        return this.text;
    }
}
