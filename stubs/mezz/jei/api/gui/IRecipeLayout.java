// Stand-in for HEI's IRecipeLayout (the recipe viewer's API, written from the mod's calls): a shown
// recipe, its category and its item slots.
package mezz.jei.api.gui;

import mezz.jei.api.recipe.IRecipeCategory;

public interface IRecipeLayout {
    IRecipeCategory getRecipeCategory();

    IGuiItemStackGroup getItemStacks();
}
