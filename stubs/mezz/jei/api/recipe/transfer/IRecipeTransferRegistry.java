// Stand-in for HEI's IRecipeTransferRegistry (the recipe viewer's API, written from the mod's
// calls).
package mezz.jei.api.recipe.transfer;

public interface IRecipeTransferRegistry {
    /** A handler asked for every recipe category while its container is open. */
    void addUniversalRecipeTransferHandler(IRecipeTransferHandler<?> recipeTransferHandler);
}
