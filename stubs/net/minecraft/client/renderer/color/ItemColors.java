// Stand-in for Minecraft 1.12.2's ItemColors (host stand-in, written from the mod's calls): the tint
// of an item layer; with no colour handler registered every layer is untinted white (-1).
package net.minecraft.client.renderer.color;

import net.minecraft.item.ItemStack;

public class ItemColors {
    /** colorMultiplier */
    public int func_186728_a(ItemStack stack, int tintIndex) {
        return -1;
    }
}
