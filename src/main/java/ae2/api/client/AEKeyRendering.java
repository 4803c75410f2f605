/*
 * Turns keys into what a screen shows. drawInGui paints the icon and getTooltip builds the lines,
 * and both branch on whether the key is an AEItemKey. Every other key type draws nothing and gets
 * a one-line tooltip holding only its display name.
 */
package ae2.api.client;

import ae2.api.stacks.AEItemKey;
import ae2.api.stacks.AEKey;

import java.util.List;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;

import net.minecraft.client.Minecraft;
import net.minecraft.client.util.ITooltipFlag;
import net.minecraft.util.text.ITextComponent;
import net.minecraft.util.text.TextComponentString;

/**
 * Draws keys and builds their tooltips on screens. Items draw as their item stack and show the
 * item's own tooltip; a key of another type shows its display name only.
 */
public final class AEKeyRendering {
    private AEKeyRendering() {
    }

    /** Draws the key's icon with its top-left corner at x, y. */
    public static void drawInGui(Minecraft mc, int x, int y, AEKey what) {
        // Keys of any other type fall through this test, so nothing is drawn for them.
        if (what instanceof AEItemKey item) {
            mc.func_175599_af().func_180450_b(item.toStack(), x, y);
        }
    }

    /**
     * The key's name first, then what the item adds to its tooltip.
     */
    public static List<ITextComponent> getTooltip(AEKey what) {
        List<ITextComponent> lines = new ObjectArrayList<>();
        // The display name is always the first line, whatever the key's type.
        lines.add(what.getDisplayName());
        if (what instanceof AEItemKey item) {
            var stack = item.toStack();
            List<String> extra = new ObjectArrayList<>();
            var mc = Minecraft.func_71410_x();
            // The item appends plain strings into extra. When no client instance exists, the world
            // argument is null instead of being read from it.
            stack.func_77973_b().func_77624_a(stack, mc == null ? null : mc.field_71441_e, extra,
                    ITooltipFlag.TooltipFlags.NORMAL);
            // Each string is wrapped as a component, so the caller gets one uniform list with the
            // name first.
            for (String line : extra) {
                lines.add(new TextComponentString(line));
            }
        }
        return lines;
    }
}
