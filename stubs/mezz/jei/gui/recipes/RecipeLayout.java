// Stand-in for HEI's RecipeLayout (the recipe viewer's own part): a recipe shown by its category,
// with the slots the category filled. It implements the mod's accessor, standing in for the mod's
// mixin transform that reads the private recipe wrapper.
package mezz.jei.gui.recipes;

import ae2.mixins.hei.AccessorRecipeLayout;

import mezz.jei.api.gui.IRecipeLayout;
import mezz.jei.api.recipe.IRecipeCategory;
import mezz.jei.api.recipe.wrapper.IRecipeWrapper;
import mezz.jei.gui.ingredients.GuiItemStackGroup;

public class RecipeLayout implements IRecipeLayout, AccessorRecipeLayout {
    private final IRecipeCategory recipeCategory;
    private final IRecipeWrapper recipeWrapper;
    private final GuiItemStackGroup guiItemStackGroup = new GuiItemStackGroup();

    public RecipeLayout(IRecipeCategory recipeCategory, IRecipeWrapper recipeWrapper) {
        this.recipeCategory = recipeCategory;
        this.recipeWrapper = recipeWrapper;
    }

    @Override
    public IRecipeCategory getRecipeCategory() {
        return this.recipeCategory;
    }

    @Override
    public GuiItemStackGroup getItemStacks() {
        return this.guiItemStackGroup;
    }

    @Override
    public IRecipeWrapper ae2$getRecipeWrapper() {
        return this.recipeWrapper;
    }
}
