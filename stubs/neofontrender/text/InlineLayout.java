// Stand-in for NeoFontRender's InlineLayout (written from the mod's calls): the height an inline
// object is shown at, and whether it stretches to the line height.
package neofontrender.text;

public record InlineLayout(int displayHeight, boolean matchLineHeight) {
    /** The layout of an object drawn at a fixed pixel height. */
    public static InlineLayout legacy(int displayHeight, boolean matchLineHeight) {
        return new InlineLayout(displayHeight, matchLineHeight);
    }
}
