/*
 * Extends a pattern with what a crafting-grid machine needs: whether substitutes are allowed, how
 * one craft's inputs are laid into grid slots, and which items stay behind. The setter is a
 * callback, so the caller owns the grid that fillCraftingGrid writes into. That same filled grid
 * is then what getRemainingItems reads.
 */
package ae2.api.crafting;

import ae2.api.stacks.KeyCounter;

import java.util.List;

import net.minecraft.inventory.InventoryCrafting;
import net.minecraft.item.ItemStack;

/**
 * A crafting-table pattern run by a molecular assembler: its inputs fill a 3x3 grid and the recipe
 * decides the result and the items left in the grid.
 */
public interface IAssemblerPattern extends IPatternDetails {
    boolean canSubstitute();

    boolean canSubstituteFluids();

    /**
     * Puts the items of the given per-slot input table into grid slots through the setter.
     */
    void fillCraftingGrid(KeyCounter[] table, GridSetter setter);

    /**
     * The items the recipe leaves in the filled grid after one craft (containers such as buckets).
     */
    List<ItemStack> getRemainingItems(InventoryCrafting grid);

    /**
     * Receives one grid slot; shaped as InventoryCrafting's setInventorySlotContents.
     */
    @FunctionalInterface
    interface GridSetter {
        void set(int slot, ItemStack stack);
    }
}
