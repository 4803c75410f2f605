/*
 * Names each GUI icon by its source rectangle on one shared sheet, and builds a blitter for it on
 * demand. Most icons use the two-argument constructor and take a 16 px square; the last two give
 * their own size.
 */
package ae2.client.gui;

import ae2.client.gui.style.Blitter;

/**
 * The mod's GUI icons: 16 px cells of the icon sheet guis/states.png, and a few larger
 * backgrounds on the same sheet.
 */
public enum Icon {
    // Setting states, one row of the sheet.
    S_CLEAR(0, 0),
    S_CYCLE(16, 0),
    S_SUBSTITUTION_ENABLED(32, 0),
    S_SUBSTITUTION_DISABLED(48, 0),
    S_FLUID_SUBSTITUTION_ENABLED(64, 0),
    S_FLUID_SUBSTITUTION_DISABLED(80, 0),
    S_MERGE_ENABLED(96, 0),
    S_MERGE_DISABLED(112, 0),

    // Toolbar and pattern actions.
    LOCKED(0, 16),
    UNLOCKED(16, 16),
    TYPE_FILTER_ALL(32, 16),
    PATTERN_UPLOAD(48, 16),

    // Encoder tabs.
    TAB_CRAFTING(0, 32),
    TAB_PROCESSING(16, 32),

    // Setting values shown on setting buttons.
    SORT_BY_NAME(0, 80),
    SORT_BY_AMOUNT(16, 80),
    SORT_BY_MOD(32, 80),
    SORT_ASCENDING(48, 80),
    SORT_DESCENDING(64, 80),
    VIEW_ALL(0, 96),
    VIEW_STORED(16, 96),
    VIEW_CRAFTABLE(32, 96),
    VIEW_FLOWING(48, 96),
    TERMINAL_STYLE_SMALL(0, 112),
    TERMINAL_STYLE_MEDIUM(16, 112),
    TERMINAL_STYLE_TALL(32, 112),
    TERMINAL_STYLE_FULL(48, 112),

    // Faint hints of what belongs in an empty slot.
    BACKGROUND_BLANK_PATTERN(0, 128),
    BACKGROUND_ENCODED_PATTERN(16, 128),
    BACKGROUND_PRIMARY_OUTPUT(32, 128),

    // Backgrounds larger than one cell.
    SLOT_BACKGROUND(0, 48, 18, 18),
    TAB_BUTTON_BACKGROUND(32, 48, 22, 22);

    /**
     * Every icon is read from this one sheet.
     */
    private static final String TEXTURE = "guis/states.png";

    /**
     * Top-left corner of the icon on the sheet, in pixels.
     */
    private final int x;
    private final int y;
    /**
     * Size of the source rectangle, 16 by 16 unless the four-argument constructor sets it.
     */
    private final int width;
    private final int height;

    /**
     * Example: S_CYCLE(16, 0) covers x 16 to 31 and y 0 to 15 of the sheet.
     */
    Icon(int x, int y) {
        this(x, y, 16, 16);
    }

    Icon(int x, int y, int width, int height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    /** A new blitter of this icon, which the caller may re-target freely. */
    public Blitter getBlitter() {
        // Only the source rectangle is set here; the caller sets the destination before blitting.
        return Blitter.texture(TEXTURE).src(this.x, this.y, this.width, this.height);
    }
}
