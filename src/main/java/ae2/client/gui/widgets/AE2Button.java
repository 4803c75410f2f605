package ae2.client.gui.widgets;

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
        int state = !enabled ? 2 : hovered ? 1 : 0;
        int[] src = { 0, BORDER, CELL - BORDER };
        int[] srcSize = { BORDER, CELL - 2 * BORDER, BORDER };
        int[] destX = { x, x + BORDER, x + width - BORDER };
        int[] destY = { y, y + BORDER, y + height - BORDER };
        int[] destWidth = { BORDER, Math.max(0, width - 2 * BORDER), BORDER };
        int[] destHeight = { BORDER, Math.max(0, height - 2 * BORDER), BORDER };
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 3; col++) {
                if (destWidth[col] > 0 && destHeight[row] > 0) {
                    SHEET.src(src[col], state * CELL + src[row], srcSize[col], srcSize[row])
                            .dest(destX[col], destY[row], destWidth[col], destHeight[row]).blit();
                }
            }
        }
    }
}
