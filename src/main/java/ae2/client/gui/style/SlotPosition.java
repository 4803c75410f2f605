/*
 * Extends an edge-anchored position to a grid of slots, turning a slot index into the point of
 * that slot.
 */
package ae2.client.gui.style;

import java.awt.Rectangle;

import org.jetbrains.annotations.Nullable;

import ae2.client.Point;

/**
 * Where a slot, or the first slot of a grid, sits. Further slots of the grid follow at 18 px steps,
 * {@code columns} to a row: a column of slots with 1, the crafting grid with 3.
 */
public class SlotPosition extends Position {
    /** The pitch of slots in a grid. */
    private static final int SLOT_PITCH = 18;

    private final int columns;

    public SlotPosition(@Nullable Integer left, @Nullable Integer top, @Nullable Integer right,
            @Nullable Integer bottom, int columns) {
        super(left, top, right, bottom);
        // Columns below 1 become 1, so the division and remainder in resolve never divide by zero.
        this.columns = Math.max(1, columns);
    }

    /** The place of the grid's slot at index; index 0 is the position itself. */
    public Point resolve(Rectangle bounds, int index) {
        var origin = resolve(bounds);
        // Example: with 3 columns, index 4 is column 1, row 1, so it lands 18 px right of and
        // below the origin.
        return new Point(origin.x() + index % this.columns * SLOT_PITCH,
                origin.y() + index / this.columns * SLOT_PITCH);
    }
}
