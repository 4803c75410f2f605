/*
 * Defines a slot inventory by a few primitives (size, getStackInSlot, setItemDirect and the slot
 * rules) and builds everything else on them. insertItem and extractItem work on one slot and share
 * a simulate flag. addItems spreads a stack across slots through repeated insertItem calls,
 * getSlotInv narrows the whole interface to one slot, and iteration snapshots the non-empty
 * stacks. Every write goes through setItemDirect, so an implementation only has to store what it
 * is given.
 */
package ae2.api.inventories;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;

import java.util.Iterator;

import net.minecraft.inventory.IInventory;
import net.minecraft.item.ItemStack;

/**
 * The mod's inventory of item slots. Iterating gives the non-empty stacks only.
 */
public interface InternalInventory extends Iterable<ItemStack> {
    int size();

    ItemStack getStackInSlot(int slot);

    /** Sets a slot without any check of what it accepts. */
    void setItemDirect(int slot, ItemStack stack);

    /**
     * This default cap of 64 is further limited in insertItem by the stack's own cap, so the
     * smaller of the two applies.
     */
    default int getSlotLimit(int slot) {
        return 64;
    }

    /**
     * Accepts everything unless overridden. When this refuses, insertItem returns the whole stack.
     */
    default boolean isItemValid(int slot, ItemStack stack) {
        return true;
    }

    /**
     * Puts a stack into a slot as far as the slot accepts it and has room; returns what is left.
     */
    default ItemStack insertItem(int slot, ItemStack stack, boolean simulate) {
        // A refused stack comes back as the very object passed in.
        if (stack.func_190926_b() || !this.isItemValid(slot, stack)) {
            return stack;
        }
        ItemStack current = this.getStackInSlot(slot);
        // For example, with slot limit 64, a per-stack cap of 16 and 10 of the same item already
        // in the slot, limit becomes 16 and then 6. Inserting 10 then moves 6 and returns a stack
        // of 4.
        int limit = Math.min(this.getSlotLimit(slot), stack.func_77976_d());
        if (!current.func_190926_b()) {
            // A different item in the slot blocks insertion entirely; it is never replaced.
            if (!canStack(current, stack)) {
                return stack;
            }
            limit -= current.func_190916_E();
        }
        // A slot at or over its limit leaves limit at zero or below, and the input comes back
        // untouched.
        if (limit <= 0) {
            return stack;
        }
        int moved = Math.min(limit, stack.func_190916_E());
        if (!simulate) {
            ItemStack placed = stack.func_77946_l();
            // Writing the combined count onto a stack derived from the incoming one lets a single
            // setItemDirect call handle both an empty and a partly filled slot.
            placed.func_190920_e(current.func_190926_b() ? moved : current.func_190916_E() + moved);
            this.setItemDirect(slot, placed);
        }
        // When everything fit, the empty stack is returned. Otherwise a new stack carries the
        // remaining count.
        if (moved == stack.func_190916_E()) {
            return ItemStack.field_190927_a;
        }
        ItemStack rest = stack.func_77946_l();
        rest.func_190920_e(stack.func_190916_E() - moved);
        return rest;
    }

    /** Takes up to amount out of a slot; returns what came out. */
    default ItemStack extractItem(int slot, int amount, boolean simulate) {
        ItemStack current = this.getStackInSlot(slot);
        // Nothing is taken from an empty slot, or for a zero or negative amount.
        if (current.func_190926_b() || amount <= 0) {
            return ItemStack.field_190927_a;
        }
        // For example, if the slot holds 20 and amount is 32, taken is 20, the slot is emptied and
        // the result holds 20. With amount 5, the slot keeps 15.
        int taken = Math.min(amount, current.func_190916_E());
        ItemStack result = current.func_77946_l();
        result.func_190920_e(taken);
        if (!simulate) {
            // A slot taken down to nothing is set to the empty stack, never to a zero-count stack.
            if (taken == current.func_190916_E()) {
                this.setItemDirect(slot, ItemStack.field_190927_a);
            } else {
                ItemStack rest = current.func_77946_l();
                rest.func_190920_e(current.func_190916_E() - taken);
                this.setItemDirect(slot, rest);
            }
        }
        return result;
    }

    /** Adds a stack, first onto equal stacks, then into empty slots; returns what did not fit. */
    default ItemStack addItems(ItemStack stack) {
        return this.addItems(stack, false);
    }

    /** What {@link #addItems(ItemStack)} would leave over, without changing anything. */
    default ItemStack simulateAdd(ItemStack stack) {
        return this.addItems(stack, true);
    }

    /**
     * Carries a running remainder through both passes, and each insertItem call returns the new
     * remainder.
     */
    private ItemStack addItems(ItemStack stack, boolean simulate) {
        if (stack.func_190926_b()) {
            return ItemStack.field_190927_a;
        }
        ItemStack left = stack.func_77946_l();
        // Each slot is filled at most once (the full ones in the first pass, the empty ones in the
        // second), so a simulation needs no copy of the slots to see what earlier slots took.
        for (int pass = 0; pass < 2 && !left.func_190926_b(); pass++) {
            for (int i = 0; i < this.size() && !left.func_190926_b(); i++) {
                // Equal stacks are topped up before empty slots are used.
                if ((pass == 0) != this.getStackInSlot(i).func_190926_b()) {
                    // For example, take 30 of an item, slot 0 with 50 of it, slot 1 empty, slot 2
                    // with 60 of it, and the default limit. Pass 0 moves 14 into slot 0 and 4 into
                    // slot 2, and pass 1 puts the last 12 into slot 1. A full slot of another item
                    // refuses in pass 0 and is never tried again.
                    left = this.insertItem(i, left, simulate);
                }
            }
        }
        return left;
    }

    /** This inventory as the host's IInventory, for container slots. */
    default IInventory toContainer() {
        // Builds a new ContainerAdapter around this inventory on every call.
        return new ContainerAdapter(this);
    }

    /** A view of one slot of this inventory. */
    default InternalInventory getSlotInv(int slot) {
        // The view ignores every slot argument and uses the captured slot, so index 0 or any other
        // index reaches the same parent slot. The view holds no stacks of its own; reads and
        // writes go straight to the parent.
        var parent = this;
        return new InternalInventory() {
            @Override
            public int size() {
                return 1;
            }

            @Override
            public ItemStack getStackInSlot(int ignored) {
                return parent.getStackInSlot(slot);
            }

            @Override
            public void setItemDirect(int ignored, ItemStack stack) {
                parent.setItemDirect(slot, stack);
            }

            @Override
            public int getSlotLimit(int ignored) {
                return parent.getSlotLimit(slot);
            }

            @Override
            public boolean isItemValid(int ignored, ItemStack stack) {
                return parent.isItemValid(slot, stack);
            }

            @Override
            public ItemStack insertItem(int ignored, ItemStack stack, boolean simulate) {
                // Insert and extract are forwarded instead of inherited, so a parent that
                // overrides them keeps its own rules for this slot.
                return parent.insertItem(slot, stack, simulate);
            }

            @Override
            public ItemStack extractItem(int ignored, int amount, boolean simulate) {
                return parent.extractItem(slot, amount, simulate);
            }
        };
    }

    @Override
    default Iterator<ItemStack> iterator() {
        // Collects into a fresh list first. The iterator therefore shows the slots as they were
        // when it was made, and its remove changes only that list, not the inventory.
        var stacks = new ObjectArrayList<ItemStack>();
        for (int i = 0; i < this.size(); i++) {
            ItemStack stack = this.getStackInSlot(i);
            if (!stack.func_190926_b()) {
                stacks.add(stack);
            }
        }
        return stacks.iterator();
    }

    /** Same item, damage and tag: the two stacks can share a slot. */
    private static boolean canStack(ItemStack a, ItemStack b) {
        return a.func_77969_a(b) && ItemStack.func_77970_a(a, b);
    }
}
