/*
 * Decides how a click is meant from the player's sneaking state and held item; the class keeps no
 * state of its own.
 */
package ae2.util;

import net.minecraft.block.state.IBlockState;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.item.ItemStack;
import net.minecraft.util.math.BlockPos;

/**
 * How a player's click is meant: the alternate use of an item, or a wrench turning a block.
 */
public final class InteractionUtil {
    /** The tool class by which Forge items say that they are wrenches, ours or another mod's. */
    private static final String WRENCH_TOOL_CLASS = "wrench";

    private InteractionUtil() {
    }

    /** Sneaking switches an item to its alternate use. */
    public static boolean isInAlternateUseMode(EntityPlayer player) {
        return player.func_70093_af();
    }

    /**
     * Whether the held item turns the block instead of using it: it must be a wrench. A sneaking
     * click with a wrench is its alternate use, so it does not turn the block.
     */
    public static boolean canWrenchRotate(EntityPlayer player, ItemStack held, BlockPos pos, IBlockState state) {
        // The empty check comes first, so getToolClasses is only asked of a real item. Example: a
        // sneaking click with a wrench gives false, and so does a plain click with an item whose
        // tool classes lack "wrench".
        return !held.func_190926_b() && !isInAlternateUseMode(player)
                && held.func_77973_b().getToolClasses(held).contains(WRENCH_TOOL_CLASS);
    }
}
