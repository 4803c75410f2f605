// Stand-in for HEI's ModRegistry (the recipe viewer's own part): collects what the plugins register.
package mezz.jei.startup;

import mezz.jei.api.IJeiHelpers;
import mezz.jei.api.IModRegistry;
import mezz.jei.api.gui.IAdvancedGuiHandler;
import mezz.jei.api.gui.IGhostIngredientHandler;
import mezz.jei.api.gui.IGuiScreenHandler;
import mezz.jei.gui.GuiScreenHelper;
import mezz.jei.transfer.RecipeTransferHandlerHelper;
import mezz.jei.transfer.RecipeTransferRegistry;

import net.minecraft.client.gui.GuiScreen;

/**
 * Hands every registered handler to its one screen helper without checks, so a null handler or
 * null handler array gets stored or throws here, unlike HEI, which rejects nulls with its own
 * error.
 */
public class ModRegistry implements IModRegistry {
    private final IJeiHelpers jeiHelpers;
    private final GuiScreenHelper guiScreenHelper = new GuiScreenHelper();
    private final RecipeTransferRegistry recipeTransferRegistry = new RecipeTransferRegistry();

    public ModRegistry() {
        var transferHelper = new RecipeTransferHandlerHelper();
        this.jeiHelpers = () -> transferHelper;
    }

    @Override
    public IJeiHelpers getJeiHelpers() {
        return this.jeiHelpers;
    }

    @Override
    public RecipeTransferRegistry getRecipeTransferRegistry() {
        return this.recipeTransferRegistry;
    }

    public GuiScreenHelper getGuiScreenHelper() {
        return this.guiScreenHelper;
    }

    @Override
    public void addAdvancedGuiHandlers(IAdvancedGuiHandler<?>... handlers) {
        for (var handler : handlers) {
            this.guiScreenHelper.addAdvancedGuiHandler(handler);
        }
    }

    @Override
    public <T extends GuiScreen> void addGhostIngredientHandler(Class<T> guiClass, IGhostIngredientHandler<T> handler) {
        this.guiScreenHelper.addGhostIngredientHandler(guiClass, handler);
    }

    @Override
    public <T extends GuiScreen> void addGuiScreenHandler(Class<T> guiClass, IGuiScreenHandler<T> handler) {
        this.guiScreenHelper.addGuiScreenHandler(guiClass, handler);
    }
}
