/*
 * Holds three final references that the constructor sets once. The position is turned into a point
 * through Position.resolve, and the colour is only a palette name, not an RGB value.
 */
package ae2.client.gui.style;

import net.minecraft.util.text.ITextComponent;

/** A fixed text of a screen: what it says, where it sits and in which palette colour. */
public class Text {
    private final ITextComponent text;
    private final Position position;
    private final PaletteColor color;

    public Text(ITextComponent text, Position position, PaletteColor color) {
        this.text = text;
        this.position = position;
        this.color = color;
    }

    public ITextComponent getText() {
        return this.text;
    }

    public Position getPosition() {
        return this.position;
    }

    public PaletteColor getColor() {
        return this.color;
    }
}
