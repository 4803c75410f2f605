// Stand-in for HEI's IGuiProperties (the recipe viewer's API, written from the mod's calls): where
// a screen's own GUI sits, so the overlays take the space beside it.
package mezz.jei.api.gui;

import net.minecraft.client.gui.GuiScreen;

public interface IGuiProperties {
    Class<? extends GuiScreen> getGuiClass();

    int getGuiLeft();

    int getGuiTop();

    int getGuiXSize();

    int getGuiYSize();

    int getScreenWidth();

    int getScreenHeight();
}
