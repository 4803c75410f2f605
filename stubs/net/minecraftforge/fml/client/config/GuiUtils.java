// Stand-in for Forge's GuiUtils (host stand-in, written from the mod's calls): a tooltip draws
// nothing, but the host keeps the last one asked for, so what a screen shows can be seen.
package net.minecraftforge.fml.client.config;

import java.util.List;

import net.minecraft.client.gui.FontRenderer;

public final class GuiUtils {
    private static List<String> lastTooltip = List.of();

    private GuiUtils() {
    }

    /**
     * Position, screen size, width limit and font are ignored here; Forge's version wraps and
     * places the text by them.
     */
    public static void drawHoveringText(List<String> textLines, int mouseX, int mouseY, int screenWidth,
            int screenHeight, int maxTextWidth, FontRenderer font) {
        lastTooltip = List.copyOf(textLines);
    }

    /** The lines of the last tooltip drawn (the host's view). */
    public static List<String> lastTooltip() {
        return lastTooltip;
    }
}
