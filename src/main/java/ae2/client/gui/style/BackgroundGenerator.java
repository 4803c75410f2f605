package ae2.client.gui.style;

/**
 * Draws a plain panel of any size from the nine-slice sheet guis/background.png: 4 px corners kept
 * as they are, edges and centre stretched.
 */
public final class BackgroundGenerator {
    private static final int SHEET = 16;
    private static final int BORDER = 4;
    private static final Blitter SHEET_BLITTER = Blitter.texture("guis/background.png", SHEET, SHEET);

    private BackgroundGenerator() {
    }

    public static void draw(int width, int height, int x, int y) {
        int innerSrc = SHEET - 2 * BORDER;
        int innerWidth = Math.max(0, width - 2 * BORDER);
        int innerHeight = Math.max(0, height - 2 * BORDER);
        int[] srcOffsets = { 0, BORDER, SHEET - BORDER };
        int[] srcSizes = { BORDER, innerSrc, BORDER };
        int[] destX = { x, x + BORDER, x + width - BORDER };
        int[] destY = { y, y + BORDER, y + height - BORDER };
        int[] destWidths = { BORDER, innerWidth, BORDER };
        int[] destHeights = { BORDER, innerHeight, BORDER };
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 3; col++) {
                if (destWidths[col] > 0 && destHeights[row] > 0) {
                    SHEET_BLITTER.src(srcOffsets[col], srcOffsets[row], srcSizes[col], srcSizes[row])
                            .dest(destX[col], destY[row], destWidths[col], destHeights[row]).blit();
                }
            }
        }
    }
}
