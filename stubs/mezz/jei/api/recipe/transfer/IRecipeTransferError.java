// Stand-in for HEI's IRecipeTransferError (the recipe viewer's API, written from the mod's calls):
// why a recipe cannot be moved; an internal error hides the button, a user-facing one greys it out.
package mezz.jei.api.recipe.transfer;

public interface IRecipeTransferError {
    enum Type {
        INTERNAL, USER_FACING
    }

    Type getType();
}
