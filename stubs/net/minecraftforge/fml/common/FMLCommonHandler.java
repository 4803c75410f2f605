// Stand-in for Forge 1.12.2's FMLCommonHandler (host stand-in, written from the mod's calls): hands a
// screen to the client. The host is one process, so the client is always there.
package net.minecraftforge.fml.common;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiScreen;

public final class FMLCommonHandler {
    private static final FMLCommonHandler INSTANCE = new FMLCommonHandler();

    private FMLCommonHandler() {
    }

    public static FMLCommonHandler instance() {
        return INSTANCE;
    }

    /** Shows the screen as the client's current screen. */
    public void showGuiScreen(Object screen) {
        Minecraft.func_71410_x().func_147108_a((GuiScreen) screen);
    }
}
