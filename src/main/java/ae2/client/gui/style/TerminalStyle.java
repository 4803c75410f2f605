/*
 * Holds the texture strips of a terminal's item grid and derives heights and row counts from their
 * source heights. The header, first row, last row and bottom are fixed, and only middle rows
 * repeat. A screen picks a row count with getMinimumRows or getPossibleRows and sizes itself with
 * getScreenHeight.
 */
package ae2.client.gui.style;

import ae2.client.Point;

/**
 * The layout of a terminal's item grid: a header, the first, middle and last row strips, a bottom
 * part, and how many slots a row has. Rows are 18 px slot cells, starting right below the header
 * with the first slot 8 px in from the left edge.
 */
public class TerminalStyle {
    private static final int SLOT_PITCH = 18;

    private final Blitter header;
    private final Blitter firstRow;
    private final Blitter row;
    private final Blitter lastRow;
    private final Blitter bottom;
    private final int slotsPerRow;

    public TerminalStyle(Blitter header, Blitter firstRow, Blitter row, Blitter lastRow, Blitter bottom,
            int slotsPerRow) {
        this.header = header;
        this.firstRow = firstRow;
        this.row = row;
        this.lastRow = lastRow;
        this.bottom = bottom;
        this.slotsPerRow = slotsPerRow;
    }

    public Blitter getHeader() {
        return this.header;
    }

    public Blitter getFirstRow() {
        return this.firstRow;
    }

    public Blitter getRow() {
        return this.row;
    }

    public Blitter getLastRow() {
        return this.lastRow;
    }

    public Blitter getBottom() {
        return this.bottom;
    }

    public int getSlotsPerRow() {
        return this.slotsPerRow;
    }

    /** The height of everything but the middle rows (the first and last row are always drawn). */
    private int fixedHeight() {
        return this.header.getSrcHeight() + this.firstRow.getSrcHeight() + this.lastRow.getSrcHeight()
                + this.bottom.getSrcHeight();
    }

    /** The height of the whole terminal with the given rows; fewer than 2 still draws two. */
    public int getScreenHeight(int rows) {
        return fixedHeight() + Math.max(0, rows - 2) * this.row.getSrcHeight();
    }

    /** The fewest rows whose terminal is at least the given height tall (at least 2). */
    public int getMinimumRows(int height) {
        // Example: a fixed height of 100, a row height of 18 and a height of 150 give ceil(50 /
        // 18) = 3 middle rows, so 5 rows. Any height at or below 100 gives 2.
        return 2 + Math.max(0, Math.ceilDiv(height - fixedHeight(), this.row.getSrcHeight()));
    }

    /** The most rows that fit in the given height (at least 2, the rows always drawn). */
    public int getPossibleRows(int maxHeight) {
        // With the same numbers, 150 gives floor(50 / 18) = 2 middle rows, so 4 rows and a
        // terminal 136 px tall that fits.
        return 2 + Math.max(0, Math.floorDiv(maxHeight - fixedHeight(), this.row.getSrcHeight()));
    }

    /** The top-left corner of the 16 px item in the slot at row and column. */
    public Point getSlotPos(int row, int col) {
        // Example: row 2, column 3 under a 17 px header gives (62, 54).
        return new Point(8 + col * SLOT_PITCH, this.header.getSrcHeight() + 1 + row * SLOT_PITCH);
    }
}
