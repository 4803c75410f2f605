/*
 * Builds a plain string text component from an item stack's display name. The name is read once,
 * when of is called, and stored as the component's text.
 */
package ae2.text;

import net.minecraft.item.ItemStack;
import net.minecraft.util.text.TextComponentString;

/**
 * A text component that reads as an item's display name, used to title a sub-screen after the
 * block or item it was opened from.
 */
public final class TextComponentItemStack extends TextComponentString {
    /**
     * Private, so instances only come from of.
     */
    private TextComponentItemStack(String name) {
        super(name);
    }

    public static TextComponentItemStack of(ItemStack stack) {
        return new TextComponentItemStack(stack.func_82833_r());
    }
}
