// Stand-in for Minecraft 1.12.2's ItemSlab (host stand-in, written from the mod's calls): the item
// of a half slab, which knows the slab's double block; its name comes from the half slab.
package net.minecraft.item;

import net.minecraft.block.Block;
import net.minecraft.block.BlockSlab;

public class ItemSlab extends ItemBlock {
    /** singleSlab */
    private final BlockSlab field_150949_c;
    /** doubleSlab */
    private final BlockSlab field_179226_c;

    public ItemSlab(Block block, BlockSlab singleSlab, BlockSlab doubleSlab) {
        super(block);
        this.field_150949_c = singleSlab;
        this.field_179226_c = doubleSlab;
    }

    /** getTranslationKey(stack): the half slab's key for the stack's metadata */
    @Override
    public String func_77667_c(ItemStack stack) {
        return this.field_150949_c.func_150002_b(stack.func_77960_j());
    }
}
