// Stand-in for Forge's GuiScreenEvent (host stand-in, written from the mod's calls).
package net.minecraftforge.client.event;

import net.minecraft.client.gui.GuiScreen;
import net.minecraftforge.fml.common.eventhandler.Event;

public class GuiScreenEvent extends Event {
    private final GuiScreen gui;

    public GuiScreenEvent(GuiScreen gui) {
        this.gui = gui;
    }

    /** Posted once a screen has drawn its dark background, before its own content. */
    public static class BackgroundDrawnEvent extends GuiScreenEvent {
        /**
         * This stub has no getter; Forge's event gives the screen through getGui.
         */
        public BackgroundDrawnEvent(GuiScreen gui) {
            super(gui);
        }
    }
}
