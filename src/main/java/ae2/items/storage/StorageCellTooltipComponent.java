/*
 * Carries the data for a cell's tooltip image and works out how many rows the image takes.
 */
package ae2.items.storage;

import ae2.api.stacks.GenericStack;

import java.util.List;

import net.minecraft.item.ItemStack;

/**
 * What a cell's tooltip image shows: its upgrades, the stacks it holds (the first few), whether
 * it holds more than those, and whether amounts are drawn on the stacks.
 */
public record StorageCellTooltipComponent(List<ItemStack> upgrades, List<GenericStack> content,
        boolean hasMoreContent, boolean showAmounts) {
    /**
     * The rows the image takes: one for the content (or the "more" marker alone) and one for the
     * upgrades, each only when there is something in it.
     */
    public int getRowCount() {
        int rows = 0;
        // A cell with no shown stacks but hasMoreContent set still counts a content row; with no
        // upgrades the total is 1, and an empty cell with no upgrades gives 0.
        if (!this.content.isEmpty() || this.hasMoreContent) {
            rows++;
        }
        if (!this.upgrades.isEmpty()) {
            rows++;
        }
        return rows;
    }
}
