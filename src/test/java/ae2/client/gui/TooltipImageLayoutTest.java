/*
 * Checks the geometry of TooltipImageLayout: vanilla places an image at the reserved placeholder
 * lines of a tooltip's text, and a layout built from (x, y, width) arranges stack cells in rows
 * with an optional "more" marker after them.
 */
package ae2.client.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.List;

import org.junit.jupiter.api.Test;

class TooltipImageLayoutTest {
    /** The placeholder line StackTooltipRenderer reserves for the image. */
    private static final String RESERVED = "\u00a7a\u00a7e\u00a72\u00a7r";

    /**
     * With a name line first, the image starts at 100 + 12 = 112, on the first reserved line; x
     * and width pass through. With the reserved line first, y stays 100 and the width of 3 comes
     * back as 16. Without a reserved line there is no layout.
     */
    @Test
    void imageSitsOnTheReservedLine() {
        // The name line is 10 high plus the 2 px gap under it.
        assertEquals(new TooltipImageLayout(5, 112, 40),
                TooltipImageLayout.vanilla(5, 100, 40, List.of("Cell", RESERVED, RESERVED)));
        assertEquals(new TooltipImageLayout(5, 100, 16), TooltipImageLayout.vanilla(5, 100, 3, List.of(RESERVED)));
        assertNull(TooltipImageLayout.vanilla(5, 100, 40, List.of("Cell", "Stone")));
    }

    @Test
    void cellsFillRowsAndTheMoreMarkerTakesARowOnlyWhenItMustFit() {
        // A width of 50 gives three columns, and a width of 16 still gives one.
        var layout = new TooltipImageLayout(10, 20, 50);
        assertEquals(3, layout.columns());
        assertEquals(1, new TooltipImageLayout(0, 0, 16).columns());
        // Cells are 17 apart: index 4 in three columns is column 1 and row 1, so x is 10 + 17 and
        // y is 20 + 17.
        assertEquals(27, layout.cellX(4));
        assertEquals(37, layout.cellY(4));
        // Five stacks fill two rows; the marker fits after the second stack of the last row.
        assertEquals(34, layout.contentHeight(5, true));
        // Five stacks take two rows, 2 × 17 = 34 high; the marker takes the free third column of
        // the second row at x + 2 × 17 and that row's y of 20 + 17.
        assertEquals(10 + 34, layout.moreX(5, 10));
        assertEquals(20 + 17, layout.moreY(5, 10));
        // Six fill both rows, so the marker starts a third row at the left.
        assertEquals(51, layout.contentHeight(6, 10));
        // Six stacks fill both rows, so the marker opens a third row, 3 × 17 = 51 high, at the
        // left edge and at y 20 + 2 × 17.
        assertEquals(10, layout.moreX(6, 10));
        assertEquals(20 + 34, layout.moreY(6, 10));
        // With no stacks the marker alone takes one row of 17, and without the marker nothing is
        // reserved.
        assertEquals(17, layout.contentHeight(0, true));
        assertEquals(0, layout.contentHeight(0, false));
    }
}
