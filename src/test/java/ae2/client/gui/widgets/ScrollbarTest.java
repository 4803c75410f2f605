/*
 * Drives a big Scrollbar through its wheel, press, drag and release handlers and checks that the
 * scroll position follows the track, stays within the range and is clamped when the range shrinks.
 */
package ae2.client.gui.widgets;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import ae2.client.Point;

class ScrollbarTest {
    @Test
    void wheelMovesPagesPerNotchAndDragMapsTheTrack() {
        var scrollbar = new Scrollbar(Scrollbar.BIG);
        scrollbar.setPosition(new Point(100, 10));
        scrollbar.setHeight(115);
        // The range is 0 to 10 with a page step of 2.
        scrollbar.setRange(0, 10, 2);
        // Raw wheel deltas: -240 is two notches down, two pages; a part notch still moves one.
        assertTrue(scrollbar.onMouseWheel(new Point(0, 0), -240));
        assertEquals(4, scrollbar.getCurrentScroll());
        // +60 is half a notch up but still moves one page: 4 − 2 = 2.
        scrollbar.onMouseWheel(new Point(0, 0), 60);
        assertEquals(2, scrollbar.getCurrentScroll());
        scrollbar.onMouseWheel(new Point(0, 0), 120 * 5);
        // Five notches up would go to -10; the position stops at the bottom of the range, 0.
        assertEquals(0, scrollbar.getCurrentScroll());

        // The handle (15 high) travels 100 px for 10 positions; a press below it centres it there.
        assertFalse(scrollbar.onMouseDown(new Point(90, 60), 0));
        // The press is 57 px down the track; centring the 15 px handle there puts its top about
        // 49.5 px into 100 px of travel, which is position 5.
        assertTrue(scrollbar.onMouseDown(new Point(105, 10 + 57), 0));
        assertEquals(5, scrollbar.getCurrentScroll());
        assertTrue(scrollbar.onMouseDrag(new Point(105, 500), 0));
        // A drag far below the track clamps at the maximum, 10.
        assertEquals(10, scrollbar.getCurrentScroll());
        assertTrue(scrollbar.onMouseUp(new Point(105, 500), 0));
        // After the release, drags are no longer taken.
        assertFalse(scrollbar.onMouseDrag(new Point(105, 10), 0));

        // A narrower range keeps the position inside it.
        scrollbar.setRange(0, 3, 1);
        assertEquals(3, scrollbar.getCurrentScroll());
    }
}
