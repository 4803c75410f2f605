/*
 * Keeps a floating check-box list of key types over the terminal and works out which row, title or
 * close box a press falls on. The host screen first calls openAt, then forwards its mouse events
 * and calls updateBeforeRender before drawAbsoluteLayer on each frame. All hit tests read the one
 * bounds rectangle, and every move passes through moveTo, which clamps the window into the
 * embedded viewport. A press on a row flips that type in the container's client key type
 * selection. A press on the title starts a drag, which lasts until onMouseUp.
 */
package ae2.client.gui.me.common;

import ae2.api.stacks.AEKeyType;
import ae2.api.stacks.AEKeyTypes;
import ae2.client.Point;
import ae2.client.gui.AEBaseGui;
import ae2.client.gui.Tooltip;
import ae2.client.gui.style.BackgroundGenerator;
import ae2.container.me.common.ContainerMEStorage;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;

import java.awt.Rectangle;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Gui;
import net.minecraft.util.text.ITextComponent;

import org.jetbrains.annotations.Nullable;

/**
 * A small window over a terminal with a check box per key type: a press on a row shows or hides
 * that type in the terminal (at least one stays shown). The window is dragged by its title and
 * closed by the cross in its corner; it stays inside the viewport it is embedded in.
 */
public class KeyTypeSelectionWindow<T extends ContainerMEStorage> {
    private static final int WIDTH = 120;
    private static final int TITLE_HEIGHT = 14;
    private static final int ROW_HEIGHT = 12;
    private static final int PADDING = 4;
    private static final int CLOSE_SIZE = 8;
    private static final int TEXT_COLOR = 0x404040;
    private static final int HOVER_COLOR = 0x40ffffff;

    private final AEBaseGui<T> host;
    private final ITextComponent title;
    /**
     * Until setEmbeddedViewport is called, the viewport is effectively unbounded, so moveTo only
     * keeps the window at or right of, and at or below, the origin.
     */
    private Rectangle viewport = new Rectangle(0, 0, Integer.MAX_VALUE, Integer.MAX_VALUE);
    private final Rectangle bounds = new Rectangle();
    private boolean visible;
    /** Where the title was grabbed, relative to the window's corner; null when not dragging. */
    @Nullable
    private Point grab;
    /**
     * Holds -1 when no row is under the mouse; updateBeforeRender sets it and drawAbsoluteLayer
     * reads it.
     */
    private int hoveredRow = -1;

    public KeyTypeSelectionWindow(AEBaseGui<T> host, ITextComponent title) {
        this.host = host;
        this.title = title;
    }

    /**
     * Rows are matched by index into this list, so rowAt, onMouseDown, drawing and tooltips all
     * rely on getAll giving the types in the same order on every call.
     */
    private List<AEKeyType> types() {
        return new ObjectArrayList<>(AEKeyTypes.getAll());
    }

    public void setEmbeddedViewport(Rectangle viewport) {
        // The rectangle is copied, so later changes to the caller's rectangle do not move the
        // window until this is called again; an open window is clamped at once into the new
        // viewport.
        this.viewport = new Rectangle(viewport);
        if (this.visible) {
            moveTo(this.bounds.x, this.bounds.y);
        }
    }

    public void openAt(Point position) {
        this.visible = true;
        // The height is the title, one row per type and the bottom padding: with 3 types, 14 + 3 *
        // 12 + 4 = 54.
        this.bounds.setSize(WIDTH, TITLE_HEIGHT + types().size() * ROW_HEIGHT + PADDING);
        moveTo(position.x(), position.y());
    }

    private void moveTo(int x, int y) {
        // If the viewport is smaller than the window, the maximum falls below the viewport's
        // origin and the outer Math.max wins, so the top-left corner stays inside. For example, a
        // viewport 200 wide from x = 0 and a window 120 wide give maxX 80, so a request for x =
        // 150 lands at 80.
        int maxX = this.viewport.x + this.viewport.width - this.bounds.width;
        int maxY = this.viewport.y + this.viewport.height - this.bounds.height;
        this.bounds.setLocation(Math.max(this.viewport.x, Math.min(x, maxX)),
                Math.max(this.viewport.y, Math.min(y, maxY)));
    }

    public boolean isVisible() {
        return this.visible;
    }

    public void close() {
        this.visible = false;
        this.grab = null;
    }

    public Rectangle getBounds() {
        return new Rectangle(this.bounds);
    }

    public boolean blocksMouseInteraction(int x, int y) {
        // A hidden window blocks nothing, so every hit test below also fails while it is closed.
        return this.visible && this.bounds.contains(x, y);
    }

    public boolean blocksTooltips(int x, int y) {
        return blocksMouseInteraction(x, y);
    }

    /** While the title is held, every release belongs to the window. */
    public boolean wantsAllMouseUpEvents() {
        return this.grab != null;
    }

    private int rowAt(int x, int y) {
        if (!blocksMouseInteraction(x, y)) {
            return -1;
        }
        // floorDiv makes a point in the title band give a negative row: 5 px below the top gives
        // (5 - 14) / 12 = -1. Plain division would round that to 0 and treat the title as the
        // first row.
        int row = Math.floorDiv(y - this.bounds.y - TITLE_HEIGHT, ROW_HEIGHT);
        return row >= 0 && row < types().size() ? row : -1;
    }

    private Rectangle closeBox() {
        // An 8 px square, PADDING in from the right edge and 3 px below the top, so it lies wholly
        // inside the 14 px title band.
        return new Rectangle(this.bounds.x + this.bounds.width - CLOSE_SIZE - PADDING, this.bounds.y + 3,
                CLOSE_SIZE, CLOSE_SIZE);
    }

    public boolean onMouseDown(Point mouse, int button) {
        if (!blocksMouseInteraction(mouse.x(), mouse.y())) {
            return false;
        }
        // The close box is tested before the rows and the drag so that a press on it only closes
        // the window.
        if (closeBox().contains(mouse.x(), mouse.y())) {
            close();
            return true;
        }
        int row = rowAt(mouse.x(), mouse.y());
        if (row >= 0) {
            var type = types().get(row);
            var selection = this.host.getContainer().getClientKeyTypeSelection();
            // Flips the type between enabled and disabled in the container's client-side
            // selection.
            selection.setEnabled(type, !selection.enabledSet().contains(type));
        } else if (mouse.y() < this.bounds.y + TITLE_HEIGHT) {
            // Keeps the cursor's offset from the corner, so the window keeps the same spot under
            // the cursor while it is dragged.
            this.grab = new Point(mouse.x() - this.bounds.x, mouse.y() - this.bounds.y);
        }
        // Every press inside the window is taken, so none reaches the terminal beneath it.
        return true;
    }

    public boolean onMouseDrag(Point mouse, int button) {
        if (this.grab == null) {
            return false;
        }
        // The move passes through moveTo, so a drag cannot carry the window out of the viewport.
        moveTo(mouse.x() - this.grab.x(), mouse.y() - this.grab.y());
        return true;
    }

    /** Ends a drag of the window; returns whether one was going on. */
    public boolean onMouseUp(Point mouse, int button) {
        boolean dragging = this.grab != null;
        // Any release ends the drag, whichever button or position.
        this.grab = null;
        return dragging;
    }

    public void updateBeforeRender(Point mouse) {
        this.hoveredRow = rowAt(mouse.x(), mouse.y());
    }

    public void drawAbsoluteLayer(Rectangle screenBounds, Point mouse) {
        if (!this.visible) {
            return;
        }
        var font = Minecraft.func_71410_x().field_71466_p;
        int x = this.bounds.x;
        int y = this.bounds.y;
        BackgroundGenerator.draw(this.bounds.width, this.bounds.height, x, y);
        font.func_78276_b(this.title.func_150254_d(), x + PADDING, y + PADDING, TEXT_COLOR);
        var close = closeBox();
        font.func_78276_b("x", close.x + 1, close.y, TEXT_COLOR);
        var enabled = this.host.getContainer().getClientKeyTypeSelection().enabledSet();
        var types = types();
        for (int i = 0; i < types.size(); i++) {
            int rowY = y + TITLE_HEIGHT + i * ROW_HEIGHT;
            if (i == this.hoveredRow) {
                Gui.func_73734_a(x + 2, rowY, x + this.bounds.width - 2, rowY + ROW_HEIGHT, HOVER_COLOR);
            }
            String box = enabled.contains(types.get(i)) ? "[x] " : "[ ] ";
            // Each row shows a text check box, "[x]" or "[ ]", then the type's description, 2 px
            // below the row's top.
            font.func_78276_b(box + types.get(i).getDescription().func_150254_d(), x + PADDING, rowY + 2,
                    TEXT_COLOR);
        }
    }

    @Nullable
    public Tooltip getTooltip(int x, int y) {
        int row = rowAt(x, y);
        // Only points over a row give a tooltip (the type's description); the title and padding
        // give none.
        return row < 0 ? null : new Tooltip(List.of(types().get(row).getDescription()));
    }
}
