// Stand-in for Minecraft 1.12.2's PlayerInteractionManager (host stand-in): the server's handling of
// a player's right-click, on a block (activate it, else use the held item on it) or in the air.
package net.minecraft.server.management;

import net.minecraft.block.state.IBlockState;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.item.ItemStack;
import net.minecraft.util.ActionResult;
import net.minecraft.util.EnumActionResult;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.EnumHand;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.World;

public class PlayerInteractionManager {
    /**
     * processRightClickBlock: the block gets the click first, unless the player sneaks with
     * something in hand; otherwise the held item is used on the block.
     */
    public EnumActionResult func_187251_a(EntityPlayer player, World world, ItemStack stack, EnumHand hand,
            BlockPos pos, EnumFacing facing, float hitX, float hitY, float hitZ) {
        boolean handsEmpty = player.func_184586_b(EnumHand.MAIN_HAND).func_190926_b()
                && player.func_184586_b(EnumHand.OFF_HAND).func_190926_b();
        // The host also fires Forge's right-click event and tries the item's onItemUseFirst before
        // the block, and this stub does neither.
        if (!player.func_70093_af() || handsEmpty) {
            IBlockState state = world.func_180495_p(pos);
            if (state.func_177230_c().func_180639_a(world, pos, state, player, hand, facing, hitX, hitY, hitZ)) {
                return EnumActionResult.SUCCESS;
            }
        }
        if (stack.func_190926_b()) {
            return EnumActionResult.PASS;
        }
        return stack.func_77973_b().func_180614_a(player, world, pos, hand, facing, hitX, hitY, hitZ);
    }

    /** processRightClick: the held item is used in the air and the hand gets what it leaves */
    public EnumActionResult func_187250_a(EntityPlayer player, World world, ItemStack stack, EnumHand hand) {
        if (stack.func_190926_b()) {
            return EnumActionResult.PASS;
        }
        // The host returns PASS first for spectators and for items on cooldown, and there is no
        // such check here.
        ActionResult<ItemStack> result = stack.func_77973_b().func_77659_a(world, player, hand);
        player.func_184611_a(hand, result.func_188398_b());
        return result.func_188397_a();
    }
}
