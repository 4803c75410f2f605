// Stand-in for HEI's recipe transfer registry and its "+" button (the recipe viewer's own part):
// the handlers plugins registered, asked for the player's open container; with none for it the
// button is hidden.
package mezz.jei.transfer;

import java.util.List;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;

import mezz.jei.api.gui.IRecipeLayout;
import mezz.jei.api.recipe.transfer.IRecipeTransferError;
import mezz.jei.api.recipe.transfer.IRecipeTransferHandler;
import mezz.jei.api.recipe.transfer.IRecipeTransferRegistry;

import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.inventory.Container;

import org.jetbrains.annotations.Nullable;

public class RecipeTransferRegistry implements IRecipeTransferRegistry {
    private final List<IRecipeTransferHandler<?>> universalHandlers = new ObjectArrayList<>();

    @Override
    public void addUniversalRecipeTransferHandler(IRecipeTransferHandler<?> recipeTransferHandler) {
        this.universalHandlers.add(recipeTransferHandler);
    }

    /**
     * The "+" button of a shown recipe: doTransfer false is the check made while it is drawn and
     * hovered, true is the click. Null means the recipe can be (or was) moved.
     */
    @Nullable
    @SuppressWarnings({"unchecked", "rawtypes"})
    public IRecipeTransferError transferRecipe(IRecipeLayout recipeLayout, EntityPlayer player, boolean maxTransfer,
            boolean doTransfer) {
        Container container = player.field_71070_bA;
        for (IRecipeTransferHandler handler : this.universalHandlers) {
            if (handler.getContainerClass().isInstance(container)) {
                return handler.transferRecipe(container, recipeLayout, player, maxTransfer, doTransfer);
            }
        }
        return RecipeTransferErrorInternal.INSTANCE;
    }
}
