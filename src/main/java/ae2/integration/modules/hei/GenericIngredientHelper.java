/*
 * Converts single HEI ingredients to generic stacks and back, and builds a recipe's lists of
 * alternatives per slot from an HEI layout. getIngredients keeps the slots of the wanted
 * direction, orders them by slot index and turns each into the stacks its ingredients convert to.
 * Any ingredient that does not convert is dropped.
 */
package ae2.integration.modules.hei;

import ae2.api.stacks.GenericStack;

import it.unimi.dsi.fastutil.ints.IntArrayList;
import it.unimi.dsi.fastutil.objects.ObjectArrayList;

import java.util.List;

import mezz.jei.api.gui.IGuiIngredient;
import mezz.jei.api.gui.IRecipeLayout;

import net.minecraft.item.ItemStack;

import org.jetbrains.annotations.Nullable;

/**
 * Converts between HEI's ingredients and the mod's stacks. Items are the only key type the mod
 * has, so HEI's item stacks are the only ingredients that convert.
 */
public final class GenericIngredientHelper {
    private GenericIngredientHelper() {
    }

    /** The ingredient HEI shows for a stack; null for a key HEI has no ingredient for. */
    @Nullable
    public static Object stackToIngredient(GenericStack stack) {
        var ingredient = GenericStack.wrapInItemStack(stack);
        // A stack whose wrapped form is empty gives null rather than an empty ingredient.
        return ingredient.func_190926_b() ? null : ingredient;
    }

    @Nullable
    public static GenericStack ingredientToStack(Object ingredient) {
        // Anything but an ItemStack gives null; an ItemStack gives whatever fromItemStack returns,
        // which may itself be null.
        return ingredient instanceof ItemStack stack ? GenericStack.fromItemStack(stack) : null;
    }

    /**
     * The recipe's inputs or outputs, one list of alternatives per slot in slot order; an empty
     * slot gives an empty list. A crafting grid gives exactly gridSize lists, its input slots taken
     * in slot order as the grid's positions, so that empty cells keep their place.
     */
    public static List<List<GenericStack>> getIngredients(IRecipeLayout layout, boolean inputs, boolean craftingGrid,
            int gridSize) {
        var slots = layout.getItemStacks().getGuiIngredients();
        var indices = new IntArrayList();
        for (var entry : slots.entrySet())
            if (entry.getValue().isInput() == inputs)
                indices.add((int) entry.getKey());
        // Ascending slot index, so a grid position is the slot's rank among the inputs, not its
        // raw index.
        indices.sort(null);
        var result = new ObjectArrayList<List<GenericStack>>();
        // In a grid, slots past gridSize are dropped; gridSize 9 with 10 input slots keeps the
        // first nine sorted slots.
        for (int i = 0; i < indices.size() && (!craftingGrid || i < gridSize); i++)
            result.add(alternatives(slots.get(indices.getInt(i))));
        // Short grids are padded at the end: 4 input slots with gridSize 9 give 4 filled lists and
        // then 5 empty ones.
        if (craftingGrid)
            while (result.size() < gridSize)
                result.add(List.of());
        return result;
    }

    private static List<GenericStack> alternatives(IGuiIngredient<ItemStack> slot) {
        var result = new ObjectArrayList<GenericStack>();
        for (var ingredient : slot.getAllIngredients()) {
            // Null and non-item alternatives are skipped, so a slot holding only those gives an
            // empty list.
            var stack = ingredient == null ? null : ingredientToStack(ingredient);
            if (stack != null)
                result.add(stack);
        }
        return result;
    }
}
