// Stand-in for Forge's GuiContainerEvent (host stand-in, written from the mod's calls).
package net.minecraftforge.client.event;

import net.minecraft.client.gui.inventory.GuiContainer;
import net.minecraftforge.fml.common.eventhandler.Event;

public class GuiContainerEvent extends Event {
    private final GuiContainer guiContainer;

    public GuiContainerEvent(GuiContainer guiContainer) {
        this.guiContainer = guiContainer;
    }

    /** Posted after a container screen has drawn its foreground layer. */
    public static class DrawForeground extends GuiContainerEvent {
        private final int mouseX;
        private final int mouseY;

        /**
         * This stub has no getters; Forge's event gives the screen and mouse position through
         * getGuiContainer, getMouseX and getMouseY.
         */
        public DrawForeground(GuiContainer guiContainer, int mouseX, int mouseY) {
            super(guiContainer);
            this.mouseX = mouseX;
            this.mouseY = mouseY;
        }
    }
}
