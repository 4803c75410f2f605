// Stand-in for Minecraft 1.12.2's ShapelessRecipes (host stand-in, written from the mod's calls):
// a recipe whose ingredients may lie anywhere in the grid, each taken by exactly one stack.
package net.minecraft.item.crafting;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.inventory.InventoryCrafting;
import net.minecraft.item.ItemStack;
import net.minecraft.util.NonNullList;
import net.minecraft.world.World;
import net.minecraftforge.registries.IForgeRegistryEntry;

public class ShapelessRecipes extends IForgeRegistryEntry.Impl<IRecipe> implements IRecipe {
    private final ItemStack recipeOutput;
    private final NonNullList<Ingredient> recipeItems;

    /**
     * The group is dropped; Minecraft's ShapelessRecipes keeps it and returns it from getGroup.
     */
    public ShapelessRecipes(String group, ItemStack output, NonNullList<Ingredient> ingredients) {
        this.recipeOutput = output;
        this.recipeItems = ingredients;
    }

    @Override
    public NonNullList<Ingredient> func_192400_c() {
        return this.recipeItems;
    }

    @Override
    public boolean func_77569_a(InventoryCrafting inv, World world) {
        List<Ingredient> unmatched = new ArrayList<>(this.recipeItems);
        for (int slot = 0; slot < inv.func_70302_i_(); slot++) {
            ItemStack stack = inv.func_70301_a(slot);
            if (stack.func_190926_b()) {
                continue;
            }
            boolean taken = false;
            for (int i = 0; i < unmatched.size() && !taken; i++) {
                if (unmatched.get(i).apply(stack)) {
                    unmatched.remove(i);
                    taken = true;
                }
            }
            if (!taken) {
                return false;
            }
        }
        return unmatched.isEmpty();
    }

    @Override
    public ItemStack func_77572_b(InventoryCrafting inv) {
        return this.recipeOutput.func_77946_l();
    }
}
