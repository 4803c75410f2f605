/*
 * Lays its icon buttons out top to bottom, skips hidden ones, and records the resulting rectangle
 * relative to the host screen. updateBeforeRender must run before the exclusion zone, background
 * and tooltip calls, because they all read the bounds and button positions it sets.
 */
package ae2.client.gui.widgets;

import java.awt.Rectangle;
import java.util.List;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;

import ae2.client.Point;
import ae2.client.gui.Tooltip;
import ae2.client.gui.style.BackgroundGenerator;

import org.jetbrains.annotations.Nullable;

/** A column of icon buttons on a panel background, as terminals have beside their grid. */
public class VerticalButtonBar {
    /** Room between the bar's edge and its buttons. */
    private static final int MARGIN = 2;
    /** Room between two buttons. */
    private static final int GAP = 2;

    private final List<IconButton> buttons = new ObjectArrayList<>();
    private Point position = new Point(0, 0);
    /**
     * Relative to the host's origin, and empty until updateBeforeRender first runs.
     */
    private final Rectangle bounds = new Rectangle();

    public void add(IconButton button) {
        this.buttons.add(button);
    }

    public void setPosition(Point position) {
        this.position = position;
    }

    /** The height of the bar with every button shown. */
    public int getMinimumHeight() {
        // Hidden buttons are counted too: three 16-high buttons give 2 + 16 + 2 + 16 + 2 + 16 + 2
        // = 56.
        int height = 2 * MARGIN;
        for (int i = 0; i < this.buttons.size(); i++) {
            height += this.buttons.get(i).field_146121_g + (i > 0 ? GAP : 0);
        }
        return height;
    }

    /** Stacks the shown buttons from the top of the bar and works out the bar's bounds. */
    public void updateBeforeRender() {
        int y = this.position.y() + MARGIN;
        int width = 0;
        boolean first = true;
        for (var button : this.buttons) {
            if (!button.field_146125_m) {
                continue;
            }
            // Gaps go only between shown buttons, so a hidden button leaves no hole.
            if (!first) {
                y += GAP;
            }
            first = false;
            button.field_146128_h = this.position.x() + MARGIN;
            button.field_146129_i = y;
            y += button.field_146121_g;
            width = Math.max(width, button.field_146120_f);
        }
        // Example at position (0,0) with two shown 16x16 buttons: they land at y 2 and 20, y ends
        // at 36, and the bounds are 20 wide and 38 high; with none shown the bar is 4 by 4.
        this.bounds.setBounds(this.position.x(), this.position.y(), width + 2 * MARGIN,
                y + MARGIN - this.position.y());
    }

    /** Adds the bar's area, in the host's coordinates, to the areas other overlays must keep off. */
    public void addExclusionZones(List<Rectangle> zones, Rectangle hostBounds) {
        // A copy is translated so the stored bounds stay host-relative across calls.
        var zone = new Rectangle(this.bounds);
        zone.translate(hostBounds.x, hostBounds.y);
        zones.add(zone);
    }

    public void drawBackgroundLayer(Rectangle hostBounds, Point mouse) {
        BackgroundGenerator.draw(this.bounds.width, this.bounds.height, hostBounds.x + this.bounds.x,
                hostBounds.y + this.bounds.y);
    }

    /** The tooltip of the shown button under the point, or null. */
    @Nullable
    public Tooltip getTooltip(int mouseX, int mouseY) {
        for (var button : this.buttons) {
            // The first shown button under the point decides, even when its tooltip is empty; the
            // point must be in the coordinates updateBeforeRender placed the buttons in.
            if (button.field_146125_m && button.getTooltipArea().contains(mouseX, mouseY)) {
                var lines = button.getTooltipMessage();
                return lines.isEmpty() ? null : new Tooltip(lines);
            }
        }
        return null;
    }
}
