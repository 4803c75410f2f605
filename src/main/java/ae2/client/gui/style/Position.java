/*
 * Resolves an edge-anchored offset to an absolute point inside given bounds, and is the base that
 * slot grids and widget styles extend.
 */
package ae2.client.gui.style;

import java.awt.Rectangle;

import org.jetbrains.annotations.Nullable;

import ae2.client.Point;

/**
 * A place inside some bounds, given by its distance from the left or right edge and from the top or
 * bottom edge. A missing horizontal edge means the left edge; a missing vertical one the top.
 */
public class Position {
    @Nullable
    private final Integer left;
    @Nullable
    private final Integer top;
    @Nullable
    private final Integer right;
    @Nullable
    private final Integer bottom;

    public Position(@Nullable Integer left, @Nullable Integer top, @Nullable Integer right,
            @Nullable Integer bottom) {
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
    }

    public Point resolve(Rectangle bounds) {
        // Left wins over right when both are set, and right measures to the point itself, not to
        // the far side of what is drawn there. Example: bounds x 10, width 100 and only right 20
        // give x 90, while left 5 with right 20 gives 15.
        int x = this.left == null && this.right != null ? bounds.x + bounds.width - this.right
                : bounds.x + (this.left == null ? 0 : this.left);
        int y = this.top == null && this.bottom != null ? bounds.y + bounds.height - this.bottom
                : bounds.y + (this.top == null ? 0 : this.top);
        return new Point(x, y);
    }
}
