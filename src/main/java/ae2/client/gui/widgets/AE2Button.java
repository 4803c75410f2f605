/*
 * Draws the mod's button background by choosing one 16 px row of a three-state sheet and
 * stretching it as a nine-slice to the requested size.
 */
package ae2.client.gui.widgets;

import ae2.client.gui.style.BackgroundGenerator;
import ae2.client.gui.style.Blitter;

/**
 * The mod's button look: a nine-slice from guis/button.png, whose three 16 px rows are the normal,
 * hovered and disabled states.
 */
public final class AE2Button {
    private static final int CELL = 16;
    private static final int BORDER = 3;
    private static final Blitter SHEET = Blitter.texture("guis/button.png", CELL, 3 * CELL);

    private AE2Button() {
    }

    public static void renderButtonBackground(int x, int y, int width, int height, boolean enabled,
            boolean hovered) {
        // Disabled takes priority over hovered, so a disabled button under the mouse still uses
        // row 2.
        int state = !enabled ? 2 : hovered ? 1 : 0;
        BackgroundGenerator.drawNineSlice(SHEET, state * CELL, CELL, BORDER, x, y, width, height);
    }
}
