/*
 * Turns a held stack of upgraded crafting blocks back into their parts when the player uses it in
 * alternate-use mode. The registry is asked which upgrade item the block gives back. If the block
 * has none, or the player is not in alternate mode, normal item use runs. Otherwise the whole
 * stack is consumed, and the player receives one set of that upgrade per block plus the same
 * number of plain crafting units. Anything the inventory will not take is dropped at the player.
 */
package ae2.block.crafting;

import ae2.block.AEBaseBlockItem;
import ae2.core.definitions.AEBlocks;
import ae2.core.registries.CraftingUnitTransformationRegistry;
import ae2.util.InteractionUtil;

import net.minecraft.block.Block;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.item.ItemStack;
import net.minecraft.util.ActionResult;
import net.minecraft.util.EnumActionResult;
import net.minecraft.util.EnumHand;
import net.minecraft.world.World;

import org.jetbrains.annotations.NotNull;

public class CraftingBlockItem extends AEBaseBlockItem {
    public CraftingBlockItem(Block block) {
        super(block);
    }

    /**
     * Multiplies in long so the product cannot wrap, then clamps it to 0..Integer.MAX_VALUE. For
     * example 64 * 1 gives 64, 2,000,000,000 * 2 gives 4,000,000,000, which clamps to 2147483647,
     * and any zero or negative product gives 0.
     */
    private static int safeMultiplyCount(int left, int right) {
        long result = (long) left * right;
        if (result <= 0L) {
            return 0;
        }
        if (result > Integer.MAX_VALUE) {
            return Integer.MAX_VALUE;
        }
        return (int) result;
    }

    @Override
    @NotNull
    public ActionResult<ItemStack> func_77659_a(@NotNull World world, @NotNull EntityPlayer player,
            @NotNull EnumHand hand) {
        if (!InteractionUtil.isInAlternateUseMode(player)) {
            return super.func_77659_a(world, player, hand);
        }

        var held = player.func_184586_b(hand);
        // An empty stack here means no transformation is registered for this block, so there is
        // nothing to disassemble.
        var removedUpgrade = CraftingUnitTransformationRegistry.getInstance().getRemovedUpgrade(func_179223_d());
        if (removedUpgrade.func_190926_b()) {
            return super.func_77659_a(world, player, hand);
        }

        // The count must be read before the hand is cleared on the next line, because it sizes
        // both returned stacks.
        int itemCount = held.func_190916_E();
        player.func_184611_a(hand, ItemStack.field_190927_a);
        var returnedUpgrade = removedUpgrade.func_77946_l();
        // The registered stack may already hold more than one item, so its count is multiplied by
        // the held count. A registered count of 2 with 10 held blocks returns 20 upgrades.
        returnedUpgrade.func_190920_e(safeMultiplyCount(removedUpgrade.func_190916_E(), itemCount));
        // When the inventory insert reports failure, the stack is dropped into the world at the
        // player instead of being lost.
        if (!player.field_71071_by.func_70441_a(returnedUpgrade)) {
            player.func_71019_a(returnedUpgrade, false);
        }
        var returnedUnits = AEBlocks.CRAFTING_UNIT.stack(itemCount);
        if (!player.field_71071_by.func_70441_a(returnedUnits)) {
            player.func_71019_a(returnedUnits, false);
        }
        // The hand was emptied above, so this normally hands back the empty stack as the result.
        return new ActionResult<>(EnumActionResult.SUCCESS, player.func_184586_b(hand));
    }
}
