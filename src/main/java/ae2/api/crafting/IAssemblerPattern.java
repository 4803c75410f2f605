package ae2.api.crafting;

import ae2.api.stacks.KeyCounter;

import net.minecraft.inventory.InventoryCrafting;
import net.minecraft.item.ItemStack;
import net.minecraft.util.NonNullList;

/**
 * A crafting-table pattern, run by a molecular assembler on a 3x3 grid.
 */
public interface IAssemblerPattern extends IPatternDetails {
    boolean canSubstitute();

    boolean canSubstituteFluids();

    /** Lays the keys held for each input (indexed like getInputs) into the grid slots. */
    void fillCraftingGrid(KeyCounter[] table, CraftingGridAccessor grid);

    /** What the grid holds after one craft. */
    NonNullList<ItemStack> getRemainingItems(InventoryCrafting grid);

    @FunctionalInterface
    interface CraftingGridAccessor {
        void set(int slot, ItemStack stack);
    }
}
