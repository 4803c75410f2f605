/*
 * Caps a terminal's grid height at a per-style row count; FULL never caps.
 */
package ae2.api.config;

/**
 * The height of a terminal's grid: a fixed number of rows at most, or all the room there is.
 */
public enum TerminalStyle {
    SMALL(4),
    MEDIUM(6),
    TALL(9),
    FULL(Integer.MAX_VALUE);

    private final int maxRows;

    TerminalStyle(int maxRows) {
        this.maxRows = maxRows;
    }

    /** The rows shown when the screen has room for availableRows. */
    public int getRows(int availableRows) {
        // For example, MEDIUM with room for 8 rows shows 6, and with room for only 3 it shows 3.
        return Math.min(this.maxRows, availableRows);
    }
}
