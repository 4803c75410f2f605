// Stand-in for Minecraft 1.12.2's ShapedRecipes (host stand-in, written from the mod's calls): a
// recipe of width x height ingredients that matches anywhere in the grid, also mirrored.
package net.minecraft.item.crafting;

import net.minecraft.inventory.InventoryCrafting;
import net.minecraft.item.ItemStack;
import net.minecraft.util.NonNullList;
import net.minecraft.world.World;
import net.minecraftforge.common.crafting.IShapedRecipe;
import net.minecraftforge.registries.IForgeRegistryEntry;

public class ShapedRecipes extends IForgeRegistryEntry.Impl<IRecipe> implements IShapedRecipe {
    private final int recipeWidth;
    private final int recipeHeight;
    private final NonNullList<Ingredient> recipeItems;
    private final ItemStack recipeOutput;

    /**
     * The group is dropped; Minecraft's ShapedRecipes keeps it and returns it from getGroup.
     */
    public ShapedRecipes(String group, int width, int height, NonNullList<Ingredient> ingredients, ItemStack result) {
        this.recipeWidth = width;
        this.recipeHeight = height;
        this.recipeItems = ingredients;
        this.recipeOutput = result;
    }

    @Override
    public int getRecipeWidth() {
        return this.recipeWidth;
    }

    @Override
    public int getRecipeHeight() {
        return this.recipeHeight;
    }

    @Override
    public NonNullList<Ingredient> func_192400_c() {
        return this.recipeItems;
    }

    @Override
    public boolean func_77569_a(InventoryCrafting inv, World world) {
        for (int x = 0; x <= inv.func_174922_i() - this.recipeWidth; x++) {
            for (int y = 0; y <= inv.func_174923_h() - this.recipeHeight; y++) {
                if (this.checkMatch(inv, x, y, true) || this.checkMatch(inv, x, y, false)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Whether the recipe placed at (x, y), maybe mirrored, accepts every cell of the grid. */
    private boolean checkMatch(InventoryCrafting inv, int x, int y, boolean mirrored) {
        for (int column = 0; column < inv.func_174922_i(); column++) {
            for (int row = 0; row < inv.func_174923_h(); row++) {
                int subX = column - x;
                int subY = row - y;
                Ingredient ingredient = Ingredient.field_193370_a;
                if (subX >= 0 && subY >= 0 && subX < this.recipeWidth && subY < this.recipeHeight) {
                    int index = mirrored ? this.recipeWidth - subX - 1 + subY * this.recipeWidth
                            : subX + subY * this.recipeWidth;
                    ingredient = this.recipeItems.get(index);
                }
                if (!ingredient.apply(inv.func_70301_a(column + row * inv.func_174922_i()))) {
                    return false;
                }
            }
        }
        return true;
    }

    @Override
    public ItemStack func_77572_b(InventoryCrafting inv) {
        return this.recipeOutput.func_77946_l();
    }
}
