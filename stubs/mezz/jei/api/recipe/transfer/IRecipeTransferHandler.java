// Stand-in for HEI's IRecipeTransferHandler (the recipe viewer's API, written from the mod's
// calls): the "+" button of a recipe, for an open container; null is success.
package mezz.jei.api.recipe.transfer;

import mezz.jei.api.gui.IRecipeLayout;

import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.inventory.Container;

import org.jetbrains.annotations.Nullable;

public interface IRecipeTransferHandler<C extends Container> {
    Class<C> getContainerClass();

    /** doTransfer false only checks (the button's look and tooltip); true moves the recipe. */
    @Nullable
    IRecipeTransferError transferRecipe(C container, IRecipeLayout recipeLayout, EntityPlayer player,
            boolean maxTransfer, boolean doTransfer);
}
