// Stand-in for Forge 1.12.2's FMLCommonHandler (host stand-in, written from the mod's calls): hands a
// screen to the client. The host is one process, so the client is always there.
package net.minecraftforge.fml.common;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiScreen;
import net.minecraft.network.INetHandler;
import net.minecraft.network.NetHandlerPlayServer;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.IThreadListener;

public final class FMLCommonHandler {
    private static final FMLCommonHandler INSTANCE = new FMLCommonHandler();

    private MinecraftServer server;

    private FMLCommonHandler() {
    }

    public static FMLCommonHandler instance() {
        return INSTANCE;
    }

    /** Shows the screen as the client's current screen. */
    public void showGuiScreen(Object screen) {
        Minecraft.func_71410_x().func_147108_a((GuiScreen) screen);
    }

    /** Host side: the integrated server that runs now. */
    public void setMinecraftServerInstance(MinecraftServer server) {
        this.server = server;
    }

    /** The main thread of the connection's side: the server for a server handler, else the client. */
    public IThreadListener getWorldThread(INetHandler handler) {
        return handler instanceof NetHandlerPlayServer ? this.server : Minecraft.func_71410_x();
    }
}
