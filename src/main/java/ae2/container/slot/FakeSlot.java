/*
 * Keeps a ghost copy of a stack in an inventory slot, changed only through applyAction and
 * setFilterTo. func_75214_a and func_82869_a both return false, so normal slot transfers neither
 * put anything in nor take anything out. hideAmount is only stored here for screens to read.
 */
package ae2.container.slot;

import ae2.api.inventories.InternalInventory;
import ae2.helpers.InventoryAction;

import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.item.ItemStack;

/**
 * A filter slot: clicking copies the carried stack into it (or changes its amount) without taking
 * anything from the player, and nothing can be taken out of it.
 */
public class FakeSlot extends AppEngSlot {
    private boolean hideAmount;

    public FakeSlot(InternalInventory inventory, int index, int x, int y) {
        super(inventory, index, x, y);
    }

    public boolean isHideAmount() {
        return this.hideAmount;
    }

    public void setHideAmount(boolean hideAmount) {
        this.hideAmount = hideAmount;
    }

    /** The stack the slot holds, as it is stored. */
    public ItemStack getRawStack() {
        return this.getInventory().getStackInSlot(this.getSlotIndex());
    }

    /** Sets the filter to a copy of the stack, or clears it for an empty one. */
    public void setFilterTo(ItemStack stack) {
        // setItemDirect writes straight into the inventory; storing a copy keeps later changes to
        // the caller's stack out of the filter. The slot's change callback runs after the write.
        this.getInventory().setItemDirect(this.getSlotIndex(), stack.func_190926_b() ? ItemStack.field_190927_a : stack.func_77946_l());
        this.func_75218_e();
    }

    /** A click with the carried stack; the carried stack itself never changes. */
    public void applyAction(InventoryAction action, ItemStack carried) {
        ItemStack current = this.getRawStack();
        switch (action) {
            // Sets the filter to the carried stack at its full amount; an empty hand clears it.
            case PICKUP_OR_SET_DOWN -> this.setFilterTo(carried);
            case SPLIT_OR_PLACE_SINGLE -> {
                // Integer halving turns 5 into 2 and 3 into 1.
                if (carried.func_190926_b()) {
                    // An empty hand halves the amount, and clears the slot once one is left.
                    this.setFilterTo(current.func_190916_E() <= 1 ? ItemStack.field_190927_a
                            : withCount(current, current.func_190916_E() / 2));
                } else if (!current.func_190926_b() && current.func_77969_a(carried)
                        && ItemStack.func_77970_a(current, carried)) {
                    // The same item with matching tags adds one; any other carried stack replaces
                    // the filter with a single one of it.
                    this.setFilterTo(withCount(current, current.func_190916_E() + 1));
                } else {
                    this.setFilterTo(withCount(carried, 1));
                }
            }
            case PLACE_SINGLE -> {
                // An empty hand leaves the filter unchanged here.
                if (!carried.func_190926_b()) {
                    this.setFilterTo(withCount(carried, 1));
                }
            }
            default -> {
                // Emptying a carried container needs a key type other than items to empty into;
                // with items only there is nothing to set.
            }
        }
    }

    /**
     * Works on a copy, so the count of the given stack is left alone.
     */
    private static ItemStack withCount(ItemStack stack, int count) {
        ItemStack copy = stack.func_77946_l();
        copy.func_190920_e(count);
        return copy;
    }

    @Override
    public boolean func_75214_a(ItemStack stack) {
        // Refusing every stack keeps ordinary insertion out, so only applyAction and setFilterTo
        // change the filter.
        return false;
    }

    @Override
    public boolean func_82869_a(EntityPlayer player) {
        return false;
    }
}
