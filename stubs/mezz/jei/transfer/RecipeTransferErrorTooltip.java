// Stand-in for HEI's user-facing transfer error (the recipe viewer's own part): the "+" button is
// greyed out and its tooltip says why.
package mezz.jei.transfer;

import mezz.jei.api.recipe.transfer.IRecipeTransferError;

public record RecipeTransferErrorTooltip(String message) implements IRecipeTransferError {
    @Override
    public Type getType() {
        return Type.USER_FACING;
    }
}
