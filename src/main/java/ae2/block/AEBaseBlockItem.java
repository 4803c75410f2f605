/*
 * Places one of the mod's blocks from the inventory, adding nothing to ItemBlock.
 */
package ae2.block;

import net.minecraft.block.Block;
import net.minecraft.item.ItemBlock;

/**
 * The item of one of the mod's blocks.
 */
public class AEBaseBlockItem extends ItemBlock {
    public AEBaseBlockItem(Block block) {
        super(block);
    }
}
