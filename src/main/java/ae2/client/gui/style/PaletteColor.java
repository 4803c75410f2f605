/*
 * Holds the single palette colour name that Text entries use to pick their colour.
 */
package ae2.client.gui.style;

/** The named colours a screen style's palette defines. */
public enum PaletteColor {
    DEFAULT_TEXT_COLOR
}
