// Stand-in for HEI's IJeiHelpers (the recipe viewer's API, written from the mod's calls).
package mezz.jei.api;

import mezz.jei.api.recipe.transfer.IRecipeTransferHandlerHelper;

public interface IJeiHelpers {
    IRecipeTransferHandlerHelper recipeTransferHandlerHelper();
}
