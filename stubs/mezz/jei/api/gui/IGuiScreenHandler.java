// Stand-in for HEI's IGuiScreenHandler (the recipe viewer's API, written from the mod's calls): the
// GUI properties of a screen that is not a plain container screen; null means no overlays.
package mezz.jei.api.gui;

import net.minecraft.client.gui.GuiScreen;

import org.jetbrains.annotations.Nullable;

@FunctionalInterface
public interface IGuiScreenHandler<T extends GuiScreen> {
    @Nullable
    IGuiProperties apply(T guiScreen);
}
