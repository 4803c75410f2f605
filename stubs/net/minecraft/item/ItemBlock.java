// Stand-in for Minecraft 1.12.2's ItemBlock (host stand-in, written from the mod's calls): the item
// of a block; making one links the block to it (Item.getItemFromBlock).
package net.minecraft.item;

import net.minecraft.block.Block;
import net.minecraft.block.state.IBlockState;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.util.EnumActionResult;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.EnumHand;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.World;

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

    /**
     * onItemUse: places the block in the clicked position if it is empty, else next to the
     * clicked side, and takes one item.
     */
    @Override
    public EnumActionResult func_180614_a(EntityPlayer player, World world, BlockPos pos, EnumHand hand,
            EnumFacing facing, float hitX, float hitY, float hitZ) {
        ItemStack stack = player.func_184586_b(hand);
        // Only air is built into here; Minecraft's ItemBlock also replaces any replaceable block,
        // and checks that the player may edit there and that no entity is in the way.
        BlockPos target = world.func_175623_d(pos) ? pos : pos.func_177972_a(facing);
        if (stack.func_190926_b() || !world.func_175623_d(target)) {
            return EnumActionResult.FAIL;
        }
        IBlockState state = this.field_150939_a.func_180642_a(world, target, facing, hitX, hitY, hitZ,
                stack.func_77960_j(), player);
        if (!world.func_180501_a(target, state, 11)) {
            return EnumActionResult.FAIL;
        }
        this.field_150939_a.func_180633_a(world, target, state, player, stack);
        stack.func_190918_g(1);
        return EnumActionResult.SUCCESS;
    }

    /** getTranslationKey(stack): the block's */
    @Override
    public String func_77667_c(ItemStack stack) {
        return this.field_150939_a.func_149739_a();
    }
}
