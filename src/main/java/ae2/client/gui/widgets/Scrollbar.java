/*
 * Keeps a scroll position clamped to a min–max range and maps it to a handle offset along a track
 * of the set height. The mapping runs both ways: from position to handle for drawing, and from
 * mouse y to position for dragging. A drag starts with onMouseDown, follows with onMouseDrag, and
 * ends with onMouseUp or, if the release was missed, with tick. Mouse points and the bar's own
 * position are relative to the origin that drawForegroundLayer receives as bounds.
 */
package ae2.client.gui.widgets;

import java.awt.Rectangle;

import ae2.client.Point;
import ae2.client.gui.style.Blitter;

import org.lwjgl.input.Mouse;

/**
 * A vertical scrollbar over a range of positions. The handle is dragged or jumped to, and the
 * wheel moves it by the page size per notch (wheel deltas come raw, 120 a notch).
 */
public class Scrollbar {
    /** The handle of the item-grid scrollbar. */
    public static final Style BIG = new Style(12, 15, Blitter.texture("guis/sprites/scroller.png", 12, 15),
            Blitter.texture("guis/sprites/scroller_disabled.png", 12, 15));

    public record Style(int handleWidth, int handleHeight, Blitter handle, Blitter disabledHandle) {
    }

    private final Style style;
    private int x;
    private int y;
    private int height = 16;
    private int minScroll;
    private int maxScroll;
    private int pageSize = 1;
    private int currentScroll;
    private boolean dragging;
    /** Where on the handle the drag grabbed it. */
    private int dragOffset;

    public Scrollbar(Style style) {
        this.style = style;
    }

    public void setPosition(Point position) {
        this.x = position.x();
        this.y = position.y();
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public void setRange(int min, int max, int pageSize) {
        this.minScroll = min;
        // A max below min collapses the range to one position. The current scroll is then
        // re-clamped, so it never sits outside the new range.
        this.maxScroll = Math.max(min, max);
        this.pageSize = Math.max(1, pageSize);
        this.setCurrentScroll(this.currentScroll);
    }

    public int getCurrentScroll() {
        return this.currentScroll;
    }

    public void setCurrentScroll(int scroll) {
        this.currentScroll = Math.clamp(scroll, this.minScroll, this.maxScroll);
    }

    public Rectangle getBounds() {
        return new Rectangle(this.x, this.y, this.style.handleWidth(), this.height);
    }

    private int handleTravel() {
        return Math.max(0, this.height - this.style.handleHeight());
    }

    private int handleY() {
        int range = this.maxScroll - this.minScroll;
        // Example: a range of 0 to 10 on a 100 px track with a 15 px handle gives 85 px of travel,
        // so scroll 4 puts the handle 34 px down.
        return range <= 0 ? 0 : (this.currentScroll - this.minScroll) * handleTravel() / range;
    }

    /** A press on the handle grabs it; a press elsewhere on the track jumps the handle there. */
    public boolean onMouseDown(Point mouse, int button) {
        if (button != 0 || !getBounds().contains(mouse.x(), mouse.y())) {
            return false;
        }
        int handleTop = this.y + handleY();
        if (mouse.y() >= handleTop && mouse.y() < handleTop + this.style.handleHeight()) {
            // Grabbing the handle keeps the grab point under the cursor, so the handle does not
            // jump.
            this.dragOffset = mouse.y() - handleTop;
        } else {
            // A press on the track centres the handle on the cursor.
            this.dragOffset = this.style.handleHeight() / 2;
            moveHandleTo(mouse.y());
        }
        this.dragging = true;
        return true;
    }

    public boolean onMouseDrag(Point mouse, int button) {
        if (!this.dragging) {
            return false;
        }
        moveHandleTo(mouse.y());
        return true;
    }

    public boolean onMouseUp(Point mouse, int button) {
        boolean wasDragging = this.dragging;
        this.dragging = false;
        return wasDragging;
    }

    private void moveHandleTo(int mouseY) {
        int travel = handleTravel();
        int range = this.maxScroll - this.minScroll;
        // With nothing to scroll or no room to move, a drag leaves the position unchanged and
        // never divides by zero.
        if (travel <= 0 || range <= 0) {
            return;
        }
        // The handle top follows the cursor less the grab offset, held within the track.
        int top = Math.clamp(mouseY - this.dragOffset - this.y, 0, travel);
        // Rounds to the nearest position, so the handle lands where it is dropped.
        setCurrentScroll(this.minScroll + (top * range + travel / 2) / travel);
    }

    /** Wheel up scrolls up; each notch (or part of one) moves one page. */
    public boolean onMouseWheel(Point mouse, int delta) {
        if (delta == 0 || this.maxScroll <= this.minScroll) {
            return false;
        }
        // Example: a delta of −240 is two notches down, so with a page size of 3 the position
        // grows by 6. A delta of 50 still moves one page.
        int notches = Math.max(1, Math.abs(delta) / 120);
        setCurrentScroll(this.currentScroll - Integer.signum(delta) * notches * this.pageSize);
        return true;
    }

    /** Ends a drag whose release the screen never saw (the button went up outside of it). */
    public void tick() {
        if (this.dragging && !Mouse.isButtonDown(0)) {
            this.dragging = false;
        }
    }

    public void drawForegroundLayer(Rectangle bounds, Point mouse) {
        // With nothing to scroll, handleY is 0, so the disabled handle is drawn at the top.
        var handle = this.maxScroll > this.minScroll ? this.style.handle() : this.style.disabledHandle();
        handle.dest(bounds.x + this.x, bounds.y + this.y + handleY()).blit();
    }
}
