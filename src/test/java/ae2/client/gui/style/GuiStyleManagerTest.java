/*
 * Loads style documents from resources and checks the geometry they yield: terminal heights and
 * row counts, slot positions, a right-anchored widget, a text colour, and slot grids that step by
 * index.
 */
package ae2.client.gui.style;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.awt.Rectangle;

import org.junit.jupiter.api.Test;

import ae2.client.Point;

class GuiStyleManagerTest {
    @Test
    void storageTerminalStyleLaysOutRowsAndSlots() {
        var style = GuiStyleManager.loadStyleDoc("/screens/terminals/starmap_storage.json");
        // A second load of the same path returns the same instance, so style documents are cached
        // per path.
        assertSame(style, GuiStyleManager.loadStyleDoc("/screens/terminals/starmap_storage.json"));
        var terminal = style.getTerminalStyle();
        assertNotNull(terminal);
        // Header 18, first and last row 18 each, bottom 7, and 18 per middle row.
        assertEquals(61, terminal.getScreenHeight(1));
        assertEquals(115, terminal.getScreenHeight(5));
        assertEquals(5, terminal.getPossibleRows(115));
        // Rows are counted down: 114 px is one short of the 115 that five rows need, so only four
        // fit.
        assertEquals(4, terminal.getPossibleRows(114));
        assertEquals(5, terminal.getMinimumRows(98));
        assertEquals(2, terminal.getMinimumRows(0));
        // The first argument steps y and the second steps x: row 1, column 2 gives x = 8 + 36 = 44
        // and y = 18 + 1 + 18 = 37.
        assertEquals(new Point(8 + 2 * 18, 18 + 1 + 18), terminal.getSlotPos(1, 2));
        // Right-anchored widgets follow the body width.
        assertEquals(new Point(175, 18), style.getWidget("scrollbar").resolve(new Rectangle(0, 0, 195, 100)));
        assertEquals(0xff404040, style.getColor(style.getText().get("dialog_title").getColor()).toARGB());
    }

    @Test
    void slotGridsStepBySlotPitch() {
        var slots = GuiStyleManager.loadStyleDoc("/screens/terminals/pattern_encoding_terminal.json").getSlots();
        var footer = new Rectangle(-8, -15, 176, 100);
        // Crafting is three to a row; processing outputs are one column.
        assertEquals(new Point(11 + 18, 7 + 18), slots.get("CRAFTING_GRID").resolve(footer, 4));
        // In the single column, index 2 is two pitches down at the fixed x of 74.
        assertEquals(new Point(74, 7 + 2 * 18), slots.get("PROCESSING_OUTPUTS").resolve(footer, 2));
        assertNotNull(GuiStyleManager.loadStyleDoc("/screens/terminals/terminal.json"));
    }
}
