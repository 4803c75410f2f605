/*
 * Builds nine source pieces from one atlas tile once at class load, then draws any rectangle by
 * placing them in a 3x3 grid. The corners keep the border size, the edges stretch along one axis
 * and the centre stretches on both axes. Each piece is a copied Blitter, so each keeps its own
 * source rectangle.
 */
package ae2.client.gui.starmap;

import ae2.client.gui.style.Blitter;

import java.awt.Rectangle;

// Nine-slice panel skin cut from the top-left 16x16 tile of the controls atlas.
final class StarmapChromeSkin {
    private static final int TILE = 16;
    private static final int BORDER = 3;
    private static final Blitter[][] slices = new Blitter[3][3];

    static {
        Blitter atlas = Blitter.texture(
                "guis/starmap/controls.png",
                128,
                TILE);
        int v = 0;
        for (int row = 0; row < 3; row++) {
            // Rows and columns are cut at 3, 10 and 3 pixels, which sum to the 16-pixel tile.
            // Because u and v build up from those sizes, the pieces touch with no gaps or overlap.
            int h = row == 1 ? TILE - 2 * BORDER : BORDER;
            int u = 0;
            for (int col = 0; col < 3; col++) {
                int w = col == 1 ? TILE - 2 * BORDER : BORDER;
                slices[row][col] = atlas.copy().src(u, v, w, h);
                u += w;
            }
            v += h;
        }
    }

    static void panel(Rectangle bounds) {
        if (bounds.isEmpty()) {
            return;
        }

        // Clamp the border to half the panel size so very small panels still
        // split into non-overlapping slices.
        int borderX = Math.min(BORDER, bounds.width / 2);
        int borderY = Math.min(BORDER, bounds.height / 2);
        int y = bounds.y;
        for (int row = 0; row < 3; row++) {
            // Example: a panel 5 tall gives borderY = min(3, 2) = 2 and a middle row 1 tall. A
            // panel 4 tall gives a middle row of 0, which the check below skips.
            int h = row == 1 ? bounds.height - 2 * borderY : borderY;
            int x = bounds.x;
            for (int col = 0; col < 3; col++) {
                int w = col == 1 ? bounds.width - 2 * borderX : borderX;
                if (w > 0 && h > 0) {
                    slices[row][col].dest(x, y, w, h).blit();
                }
                x += w;
            }
            y += h;
        }
    }
}
