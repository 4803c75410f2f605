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

    // Backgrounds larger than one cell.
    SLOT_BACKGROUND(0, 48, 18, 18),
    TAB_BUTTON_BACKGROUND(32, 48, 22, 22);

    private static final String TEXTURE = "guis/states.png";

    private final int x;
    private final int y;
    private final int width;
    private final int height;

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
        return Blitter.texture(TEXTURE).src(this.x, this.y, this.width, this.height);
    }
}
