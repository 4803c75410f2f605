// Stand-in for HEI's RecipeTransferHandlerHelper (the recipe viewer's own part).
package mezz.jei.transfer;

import mezz.jei.api.recipe.transfer.IRecipeTransferError;
import mezz.jei.api.recipe.transfer.IRecipeTransferHandlerHelper;

public class RecipeTransferHandlerHelper implements IRecipeTransferHandlerHelper {
    @Override
    public IRecipeTransferError createInternalError() {
        return RecipeTransferErrorInternal.INSTANCE;
    }

    @Override
    public IRecipeTransferError createUserErrorWithTooltip(String tooltipMessage) {
        return new RecipeTransferErrorTooltip(tooltipMessage);
    }
}
