/*
 * Draws panels by cutting a square sheet cell into a 3x3 grid and blitting each piece to its
 * place, with the middle strips stretched.
 */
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
        drawNineSlice(SHEET_BLITTER, 0, SHEET, BORDER, x, y, width, height);
    }

    /**
     * Draws the square cell of a sheet whose top is at srcY over the rectangle, as a nine-slice:
     * corners of the border's size kept as they are, edges and centre stretched.
     */
    public static void drawNineSlice(Blitter sheet, int srcY, int cell, int border, int x, int y, int width,
            int height) {
        // With cell 16 and border 4 the source pieces start at 0, 4, 12 and are 4, 8, 4 wide; a
        // 180 px panel places them at x, x + 4, x + 176 with widths 4, 172, 4.
        int[] srcOffsets = { 0, border, cell - border };
        int[] srcSizes = { border, cell - 2 * border, border };
        int[] destX = { x, x + border, x + width - border };
        int[] destY = { y, y + border, y + height - border };
        // Below two borders the middle size clamps to 0 and is skipped, while the corners are
        // still drawn and overlap.
        int[] destWidths = { border, Math.max(0, width - 2 * border), border };
        int[] destHeights = { border, Math.max(0, height - 2 * border), border };
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 3; col++) {
                if (destWidths[col] > 0 && destHeights[row] > 0) {
                    // One blitter is re-targeted for all nine pieces, so its source and
                    // destination are left at the last piece.
                    sheet.src(srcOffsets[col], srcY + srcOffsets[row], srcSizes[col], srcSizes[row])
                            .dest(destX[col], destY[row], destWidths[col], destHeights[row]).blit();
                }
            }
        }
    }
}
