/*
 * Lets code that holds an HEI recipe layout cast it to this interface and read its recipe wrapper.
 */
package ae2.mixins.hei;

import mezz.jei.api.recipe.wrapper.IRecipeWrapper;

/**
 * Reads the recipe wrapper behind an HEI recipe layout, which the layout keeps private; the mixin
 * transform makes HEI's recipe layout implement it.
 */
public interface AccessorRecipeLayout {
    IRecipeWrapper ae2$getRecipeWrapper();
}
