/*
 * Checks two helpers used when an HEI recipe is turned into a pattern.
 * GenericIngredientHelper.getIngredients reads a recipe layout's slots either as a fixed-size grid
 * or as a plain list. PatternEncodingRecipeTransferHandler.addOrMerge folds processing inputs into
 * a slot list, adding up the amounts of equal keys.
 */
package ae2.integration.modules.hei;

import static org.junit.jupiter.api.Assertions.assertEquals;

import ae2.api.client.PatternRecipeTransferSlot;
import ae2.api.stacks.GenericStack;
import ae2.core.definitions.AEItems;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;

import java.util.List;

import mezz.jei.api.recipe.wrapper.IRecipeWrapper;
import mezz.jei.gui.recipes.RecipeLayout;

import org.junit.jupiter.api.Test;

/** How HEI's recipe layouts are read for the starmap's "+" transfer, and how processing inputs merge. */
class HeiRecipeRulesTest {
    private static GenericStack pattern(int amount) {
        return GenericStack.fromItemStack(AEItems.BLANK_PATTERN.stack(amount));
    }

    @Test
    void theCraftingGridKeepsPositionsAndOtherRecipesListTheirSlotsInOrder() {
        var layout = new RecipeLayout(() -> "minecraft.crafting", new IRecipeWrapper() {
        });
        var slots = layout.getItemStacks();
        slots.init(0, false);
        slots.set(0, List.of(AEItems.BLANK_PATTERN.stack(4)));
        // Slots declared out of order: the grid follows the slot indices, not the declaration.
        for (int i : new int[] {5, 1, 3}) {
            slots.init(i, true);
        }
        slots.set(1, List.of(AEItems.BLANK_PATTERN.stack(2), AEItems.CRAFTING_PATTERN.stack()));
        slots.set(5, List.of(AEItems.CRAFTING_PATTERN.stack()));

        // With both flags set, the input slots 1, 3 and 5 take grid positions 0, 1 and 2 in index
        // order, and positions 3 to 8 are padded with empty lists. Slot 1 keeps both of its
        // alternatives, and slot 3 was never given ingredients, so position 1 is empty.
        var grid = GenericIngredientHelper.getIngredients(layout, true, true, 9);
        assertEquals(9, grid.size());
        assertEquals(List.of(pattern(2), GenericStack.fromItemStack(AEItems.CRAFTING_PATTERN.stack())), grid.get(0));
        assertEquals(List.of(), grid.get(1));
        assertEquals(List.of(GenericStack.fromItemStack(AEItems.CRAFTING_PATTERN.stack())), grid.get(2));
        assertEquals(List.of(), grid.get(8));

        // Without the second flag the same inputs come back unpadded, one list per input slot.
        // With the first flag off, only the output slot 0 is read.
        assertEquals(3, GenericIngredientHelper.getIngredients(layout, true, false, 9).size());
        assertEquals(List.of(List.of(pattern(4))), GenericIngredientHelper.getIngredients(layout, false, false, 9));
    }

    @Test
    void mergedProcessingInputsAddUpByKeyInFirstSeenOrder() {
        var slots = new ObjectArrayList<PatternRecipeTransferSlot>();
        var other = GenericStack.fromItemStack(AEItems.CRAFTING_PATTERN.stack());
        PatternEncodingRecipeTransferHandler.addOrMerge(slots, pattern(2));
        PatternEncodingRecipeTransferHandler.addOrMerge(slots, other);
        // The null is skipped. The second pattern joins the first entry, 2 + 3 = 5, while the
        // other key keeps its own entry at slot 1.
        PatternEncodingRecipeTransferHandler.addOrMerge(slots, null);
        PatternEncodingRecipeTransferHandler.addOrMerge(slots, pattern(3));

        assertEquals(2, slots.size());
        assertEquals(pattern(5), slots.get(0).getStack());
        assertEquals(other, slots.get(1).getStack());
        assertEquals(1, slots.get(1).getSlot());
    }
}
