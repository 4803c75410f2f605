// Stand-in for Minecraft 1.12.2's ItemBlock (host stand-in, written from the mod's calls): the item
// of a block; making one links the block to it (Item.getItemFromBlock).
package net.minecraft.item;

import net.minecraft.block.Block;

public class ItemBlock extends Item {
    /** block */
    protected final Block field_150939_a;

    public ItemBlock(Block block) {
        this.field_150939_a = block;
        BLOCK_TO_ITEM.put(block, this);
    }

    /** getBlock */
    public Block func_179223_d() {
        return this.field_150939_a;
    }

    /** getTranslationKey: the block's */
    @Override
    public String func_77658_a() {
        return this.field_150939_a.func_149739_a();
    }

    /** getTranslationKey(stack): the block's */
    @Override
    public String func_77667_c(ItemStack stack) {
        return this.field_150939_a.func_149739_a();
    }
}
