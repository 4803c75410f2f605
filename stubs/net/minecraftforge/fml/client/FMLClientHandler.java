// Stand-in for Forge 1.12.2's FMLClientHandler (host stand-in, written from the mod's calls): shows a
// screen a mod's GUI handler built on the client.
package net.minecraftforge.fml.client;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiScreen;

public final class FMLClientHandler {
    private static final FMLClientHandler INSTANCE = new FMLClientHandler();

    private FMLClientHandler() {
    }

    public static FMLClientHandler instance() {
        return INSTANCE;
    }

    /** Shows the screen, or nothing when the element is not one. */
    public void showGuiScreen(Object clientGuiElement) {
        if (clientGuiElement instanceof GuiScreen screen) {
            Minecraft.func_71410_x().func_147108_a(screen);
        }
    }
}
