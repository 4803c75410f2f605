/*
 * Lays out a list of choices as a grid next to an anchor button, then answers hit tests, tooltips
 * and drawing from that fixed layout. forButton works out the bounds and column count once.
 * entryAt turns a mouse point into a cell, and valueAt, mousePressed and getTooltip all build on
 * it. Cells are 18 px with 4 px of padding round the grid.
 */
package ae2.client.gui.widgets;

import ae2.client.gui.Icon;
import ae2.client.gui.style.BackgroundGenerator;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;

import java.awt.Rectangle;
import java.util.List;
import java.util.Objects;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.GuiButton;
import net.minecraft.item.ItemStack;
import net.minecraft.util.text.ITextComponent;

import org.jetbrains.annotations.Nullable;

/**
 * A popup grid of choices (icons or items) that opens beside the button it belongs to. Picking a
 * cell hands its value to the callback; the owner closes the popup.
 */
public final class GridSelectionPopup<T> {
    private static final int CELL = 18;
    private static final int PADDING = 4;
    private static final int SELECTED_COLOR = 0x8000c000;
    private static final int HOVER_COLOR = 0x80ffffff;

    private final Rectangle bounds;
    private final int columns;
    /**
     * Kept as given, so changing the list later changes the cells but not the column count or
     * bounds.
     */
    private final List<Entry<T>> entries;
    @Nullable
    private final T selected;
    private final Consumer<T> onPick;

    private GridSelectionPopup(Rectangle bounds, int columns, List<Entry<T>> entries, @Nullable T selected,
            Consumer<T> onPick) {
        this.bounds = bounds;
        this.columns = columns;
        this.entries = entries;
        this.selected = selected;
        this.onPick = onPick;
    }

    /** A new list to collect the entries in. */
    public static <T> List<Entry<T>> entries() {
        return new ObjectArrayList<>();
    }

    /**
     * Lays the entries out as close to a square as the area allows and places the grid right of the
     * anchor, level with its top; when that side has no room, left of it; then inside the area
     * from (minX, minY) to (maxX, maxY).
     */
    public static <T> GridSelectionPopup<T> forButton(GuiButton anchor, int minX, int minY, int maxX, int maxY,
            List<Entry<T>> entries, @Nullable T selected, Consumer<T> onPick) {
        // An empty list still gets a one-cell popup, so its size never drops to zero.
        int count = Math.max(1, entries.size());
        int fitColumns = Math.max(1, (maxX - minX - 2 * PADDING) / CELL);
        // Example: 7 entries in an area 100 px wide fit 5 columns. ceil(sqrt 7) is 3, so the grid
        // has 3 columns and 3 rows, and the popup is 62 by 62 px.
        int columns = Math.clamp((int) Math.ceil(Math.sqrt(count)), 1, fitColumns);
        int rows = (count + columns - 1) / columns;
        int width = columns * CELL + 2 * PADDING;
        int height = rows * CELL + 2 * PADDING;
        int x = anchor.field_146128_h + anchor.field_146120_f;
        // If the right side overflows, the popup moves to the anchor's left, ending at its left
        // edge.
        if (x + width > maxX) {
            x = anchor.field_146128_h - width;
        }
        // The final clamp overrides both sides. When the popup is wider than the area, minX wins
        // and it can still overflow maxX.
        x = Math.max(minX, Math.min(x, maxX - width));
        // Vertically it stays level with the anchor's top unless that would run past maxY, in
        // which case it rises. minY again wins over maxY.
        int y = Math.max(minY, Math.min(anchor.field_146129_i, maxY - height));
        return new GridSelectionPopup<>(new Rectangle(x, y, width, height), columns, entries, selected, onPick);
    }

    public Rectangle bounds() {
        return new Rectangle(this.bounds);
    }

    public boolean contains(int x, int y) {
        return this.bounds.contains(x, y);
    }

    @Nullable
    private Entry<T> entryAt(int x, int y) {
        // floorDiv makes points in the left or top padding negative instead of rounding them into
        // cell 0.
        int col = Math.floorDiv(x - this.bounds.x - PADDING, CELL);
        int row = Math.floorDiv(y - this.bounds.y - PADDING, CELL);
        // Nothing checks the bottom: rows past the last give an index beyond the list and so
        // return null. Points in the right padding fail the column check.
        if (col < 0 || row < 0 || col >= this.columns) {
            return null;
        }
        int index = row * this.columns + col;
        return index < this.entries.size() ? this.entries.get(index) : null;
    }

    @Nullable
    public T valueAt(int x, int y) {
        var entry = entryAt(x, y);
        return entry == null ? null : entry.value();
    }

    /** A press on a cell picks its value; returns whether the press was inside the popup. */
    public boolean mousePressed(int x, int y) {
        var entry = entryAt(x, y);
        if (entry != null) {
            this.onPick.accept(entry.value());
            return true;
        }
        // A press on padding or on an empty cell is still claimed, so it does not fall through to
        // widgets under the popup.
        return contains(x, y);
    }

    public Iterable<ITextComponent> getTooltip(int x, int y) {
        var entry = entryAt(x, y);
        return entry == null ? List.of() : entry.tooltip();
    }

    public void render(Minecraft mc, int mouseX, int mouseY) {
        BackgroundGenerator.draw(this.bounds.width, this.bounds.height, this.bounds.x, this.bounds.y);
        for (int i = 0; i < this.entries.size(); i++) {
            var entry = this.entries.get(i);
            int cellX = this.bounds.x + PADDING + (i % this.columns) * CELL;
            int cellY = this.bounds.y + PADDING + (i / this.columns) * CELL;
            if (Objects.equals(entry.value(), this.selected)) {
                Gui.func_73734_a(cellX, cellY, cellX + CELL, cellY + CELL, SELECTED_COLOR);
            }
            // An icon takes precedence over the item, and an entry with neither draws only its
            // highlights.
            if (entry.icon() != null) {
                entry.icon().getBlitter().dest(cellX + 1, cellY + 1).blit();
            } else if (!entry.item().func_190926_b()) {
                mc.func_175599_af().func_180450_b(entry.item(), cellX + 1, cellY + 1);
            }
            if (mouseX >= cellX && mouseX < cellX + CELL && mouseY >= cellY && mouseY < cellY + CELL) {
                // Drawn after the contents, so the hover tint lies over the icon or item.
                Gui.func_73734_a(cellX, cellY, cellX + CELL, cellY + CELL, HOVER_COLOR);
            }
        }
    }

    /** One choice: its value, what the cell shows (an icon or an item) and its tooltip. */
    public record Entry<T>(T value, @Nullable Icon icon, ItemStack item, List<ITextComponent> tooltip) {
        public static <T> Entry<T> item(T value, ItemStack item, List<ITextComponent> tooltip) {
            return new Entry<>(value, null, item, tooltip);
        }

        public static <T> Entry<T> icon(T value, Icon icon, List<ITextComponent> tooltip) {
            // Icon entries carry the empty stack, so render's item branch never sees null.
            return new Entry<>(value, icon, ItemStack.field_190927_a, tooltip);
        }
    }
}
