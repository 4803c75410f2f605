// Stand-in for Minecraft 1.12.2's ItemSlab (host stand-in, written from the mod's calls): the item
// of a half slab, which knows the slab's double block: used on the open face of a half slab of its
// kind it makes the double slab there. Its name comes from the half slab.
package net.minecraft.item;

import net.minecraft.block.Block;
import net.minecraft.block.BlockSlab;
import net.minecraft.block.state.IBlockState;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.util.EnumActionResult;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.EnumHand;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.World;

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

    /**
     * onItemUse: on the open face of a half slab of this kind (the top of a bottom half, the
     * bottom of a top half), or into a block holding one, the two halves become the double slab;
     * anything else places a half slab as a block item does.
     */
    @Override
    public EnumActionResult func_180614_a(EntityPlayer player, World world, BlockPos pos, EnumHand hand,
            EnumFacing facing, float hitX, float hitY, float hitZ) {
        ItemStack stack = player.func_184586_b(hand);
        IBlockState clicked = world.func_180495_p(pos);
        // Only the block is compared; Minecraft's ItemSlab also needs the clicked slab's variant
        // to match the stack's metadata.
        if (!stack.func_190926_b() && clicked.func_177230_c() == this.field_150949_c) {
            BlockSlab.EnumBlockHalf half = clicked.func_177229_b(BlockSlab.field_176554_a);
            if (facing == EnumFacing.UP && half == BlockSlab.EnumBlockHalf.BOTTOM
                    || facing == EnumFacing.DOWN && half == BlockSlab.EnumBlockHalf.TOP) {
                return this.makeDouble(world, pos, stack);
            }
        }
        BlockPos next = pos.func_177972_a(facing);
        if (!stack.func_190926_b() && world.func_180495_p(next).func_177230_c() == this.field_150949_c) {
            return this.makeDouble(world, next, stack);
        }
        return super.func_180614_a(player, world, pos, hand, facing, hitX, hitY, hitZ);
    }

    private EnumActionResult makeDouble(World world, BlockPos pos, ItemStack stack) {
        // Places the double slab's default state, so the variant is lost, where Minecraft carries
        // the half slab's variant over.
        if (!world.func_180501_a(pos, this.field_179226_c.func_176223_P(), 11)) {
            return EnumActionResult.FAIL;
        }
        stack.func_190918_g(1);
        return EnumActionResult.SUCCESS;
    }
}
