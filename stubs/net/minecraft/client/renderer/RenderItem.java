// Stand-in for Minecraft 1.12.2's RenderItem (host stand-in, written from the mod's calls): items are
// not drawn, but the host keeps the last stack asked for, and every stack gets the plain flat item
// model.
package net.minecraft.client.renderer;

import net.minecraft.client.gui.FontRenderer;
import net.minecraft.client.renderer.block.model.IBakedModel;
import net.minecraft.client.renderer.block.model.ItemModel;
import net.minecraft.entity.EntityLivingBase;
import net.minecraft.item.ItemStack;
import net.minecraft.world.World;

public class RenderItem {
    private static final IBakedModel FLAT_ITEM = new ItemModel();

    /** zLevel */
    public float field_77023_b;
    private ItemStack lastStack = ItemStack.field_190927_a;

    /** renderItemAndEffectIntoGUI */
    public void func_180450_b(ItemStack stack, int x, int y) {
        this.lastStack = stack;
    }

    /** renderItemOverlayIntoGUI: the count (or the given text) and durability over the item */
    public void func_180453_a(FontRenderer font, ItemStack stack, int x, int y, String text) {
    }

    /** getItemModelWithOverrides */
    public IBakedModel func_184393_a(ItemStack stack, World world, EntityLivingBase entity) {
        // Every stack gets one shared flat model in this stub; Minecraft looks up the item's own
        // model and applies its overrides.
        return FLAT_ITEM;
    }

    /** The last stack drawn (the host's view). */
    public ItemStack lastStack() {
        return this.lastStack;
    }

}
