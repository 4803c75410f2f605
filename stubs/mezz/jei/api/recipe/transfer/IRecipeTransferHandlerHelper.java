// Stand-in for HEI's IRecipeTransferHandlerHelper (the recipe viewer's API, written from the mod's
// calls): makes the transfer errors.
package mezz.jei.api.recipe.transfer;

public interface IRecipeTransferHandlerHelper {
    IRecipeTransferError createInternalError();

    IRecipeTransferError createUserErrorWithTooltip(String tooltipMessage);
}
