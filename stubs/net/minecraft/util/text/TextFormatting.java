// Stand-in for Minecraft 1.12.2's TextFormatting (host stand-in, written from the mod's calls): the
// section-sign formatting codes.
package net.minecraft.util.text;

public enum TextFormatting {
    BLACK('0', false),
    DARK_BLUE('1', false),
    DARK_GREEN('2', false),
    DARK_AQUA('3', false),
    DARK_RED('4', false),
    DARK_PURPLE('5', false),
    GOLD('6', false),
    GRAY('7', false),
    DARK_GRAY('8', false),
    BLUE('9', false),
    GREEN('a', false),
    AQUA('b', false),
    RED('c', false),
    LIGHT_PURPLE('d', false),
    YELLOW('e', false),
    WHITE('f', false),
    OBFUSCATED('k', true),
    BOLD('l', true),
    STRIKETHROUGH('m', true),
    UNDERLINE('n', true),
    ITALIC('o', true),
    RESET('r', false);

    private final char code;
    private final boolean fancy;
    private final String text;

    TextFormatting(char code, boolean fancy) {
        this.code = code;
        this.fancy = fancy;
        this.text = "\u00a7" + code;
    }

    /** isFancyStyling */
    public boolean func_96301_b() {
        return this.fancy;
    }

    /** isColor */
    public boolean func_96302_c() {
        return !this.fancy && this != RESET;
    }

    /** getTextWithoutFormattingCodes */
    public static String func_110646_a(String text) {
        return text == null ? null : text.replaceAll("(?i)\u00a7[0-9a-fk-or]", "");
    }

    @Override
    public String toString() {
        return this.text;
    }
}
