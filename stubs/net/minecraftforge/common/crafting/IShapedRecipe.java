// Stand-in for Forge 1.12.2's IShapedRecipe (host stand-in, written from the mod's calls): a
// recipe whose ingredients are laid out in rows of getRecipeWidth.
package net.minecraftforge.common.crafting;

import net.minecraft.item.crafting.IRecipe;

public interface IShapedRecipe extends IRecipe {
    int getRecipeWidth();

    int getRecipeHeight();
}
