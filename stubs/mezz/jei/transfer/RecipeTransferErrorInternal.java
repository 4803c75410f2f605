// Stand-in for HEI's internal transfer error (the recipe viewer's own part): the "+" button is
// hidden for the recipe.
package mezz.jei.transfer;

import mezz.jei.api.recipe.transfer.IRecipeTransferError;

public final class RecipeTransferErrorInternal implements IRecipeTransferError {
    public static final RecipeTransferErrorInternal INSTANCE = new RecipeTransferErrorInternal();

    private RecipeTransferErrorInternal() {
    }

    @Override
    public Type getType() {
        return Type.INTERNAL;
    }
}
