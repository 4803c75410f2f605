// Stand-in for HEI's IAdvancedGuiHandler (the recipe viewer's API, written from the mod's calls): a
// screen's areas the overlays keep clear of, and the ingredient it shows under the mouse.
package mezz.jei.api.gui;

import java.awt.Rectangle;
import java.util.List;

import net.minecraft.client.gui.inventory.GuiContainer;

import org.jetbrains.annotations.Nullable;

public interface IAdvancedGuiHandler<T extends GuiContainer> {
    Class<T> getGuiContainerClass();

    @Nullable
    default List<Rectangle> getGuiExtraAreas(T guiContainer) {
        return null;
    }

    @Nullable
    default Object getIngredientUnderMouse(T guiContainer, int mouseX, int mouseY) {
        return null;
    }
}
