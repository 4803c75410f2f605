// Stand-in for Forge 1.12.2's RenderTooltipEvent (host stand-in, written from the mod's calls): posted
// while an item tooltip is drawn; PostText comes once its text is on screen, so mods can draw over it.
package net.minecraftforge.client.event;

import java.util.List;

import net.minecraft.client.gui.FontRenderer;
import net.minecraft.item.ItemStack;
import net.minecraftforge.fml.common.eventhandler.Event;

public abstract class RenderTooltipEvent extends Event {
    private final ItemStack stack;
    private final List<String> lines;
    private final int x;
    private final int y;
    private final FontRenderer font;

    protected RenderTooltipEvent(ItemStack stack, List<String> lines, int x, int y, FontRenderer font) {
        this.stack = stack;
        this.lines = lines;
        this.x = x;
        this.y = y;
        this.font = font;
    }

    public ItemStack getStack() {
        return this.stack;
    }

    public List<String> getLines() {
        return this.lines;
    }

    /** The x of the tooltip's text. */
    public int getX() {
        return this.x;
    }

    /** The y of the tooltip's first text line. */
    public int getY() {
        return this.y;
    }

    public FontRenderer getFontRenderer() {
        return this.font;
    }

    public static class PostText extends RenderTooltipEvent {
        private final int width;

        /**
         * Forge's PostText also takes and gives the tooltip's height; this stub keeps only the
         * width.
         */
        public PostText(ItemStack stack, List<String> lines, int x, int y, FontRenderer font, int width) {
            super(stack, lines, x, y, font);
            this.width = width;
        }

        /** The width of the tooltip's text. */
        public int getWidth() {
            return this.width;
        }
    }
}
