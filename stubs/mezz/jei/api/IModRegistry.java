// Stand-in for HEI's IModRegistry (the recipe viewer's API, written from the mod's calls): what a
// plugin registers its screen handlers and transfer handlers with.
package mezz.jei.api;

import mezz.jei.api.gui.IAdvancedGuiHandler;
import mezz.jei.api.gui.IGhostIngredientHandler;
import mezz.jei.api.gui.IGuiScreenHandler;
import mezz.jei.api.recipe.transfer.IRecipeTransferRegistry;

import net.minecraft.client.gui.GuiScreen;

public interface IModRegistry {
    IJeiHelpers getJeiHelpers();

    IRecipeTransferRegistry getRecipeTransferRegistry();

    void addAdvancedGuiHandlers(IAdvancedGuiHandler<?>... handlers);

    <T extends GuiScreen> void addGhostIngredientHandler(Class<T> guiClass, IGhostIngredientHandler<T> handler);

    <T extends GuiScreen> void addGuiScreenHandler(Class<T> guiClass, IGuiScreenHandler<T> handler);
}
