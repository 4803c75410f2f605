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

    default int getSlotLimit(int slot) {
        return 64;
    }

    default boolean isItemValid(int slot, ItemStack stack) {
        return true;
    }

    /**
     * Puts a stack into a slot as far as the slot accepts it and has room; returns what is left.
     */
    default ItemStack insertItem(int slot, ItemStack stack, boolean simulate) {
        if (stack.func_190926_b() || !this.isItemValid(slot, stack)) {
            return stack;
        }
        ItemStack current = this.getStackInSlot(slot);
        int limit = Math.min(this.getSlotLimit(slot), stack.func_77976_d());
        if (!current.func_190926_b()) {
            if (!canStack(current, stack)) {
                return stack;
            }
            limit -= current.func_190916_E();
        }
        if (limit <= 0) {
            return stack;
        }
        int moved = Math.min(limit, stack.func_190916_E());
        if (!simulate) {
            ItemStack placed = stack.func_77946_l();
            placed.func_190920_e(current.func_190926_b() ? moved : current.func_190916_E() + moved);
            this.setItemDirect(slot, placed);
        }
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
        if (current.func_190926_b() || amount <= 0) {
            return ItemStack.field_190927_a;
        }
        int taken = Math.min(amount, current.func_190916_E());
        ItemStack result = current.func_77946_l();
        result.func_190920_e(taken);
        if (!simulate) {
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

    private ItemStack addItems(ItemStack stack, boolean simulate) {
        if (stack.func_190926_b()) {
            return ItemStack.field_190927_a;
        }
        ItemStack left = stack.func_77946_l();
        // A simulation fills a copy of the slots, so that later slots see what earlier ones took.
        InternalInventory target = simulate ? new SimpleCopy(this) : this;
        for (int pass = 0; pass < 2 && !left.func_190926_b(); pass++) {
            for (int i = 0; i < target.size() && !left.func_190926_b(); i++) {
                // Equal stacks are topped up before empty slots are used.
                if ((pass == 0) != target.getStackInSlot(i).func_190926_b()) {
                    left = target.insertItem(i, left, false);
                }
            }
        }
        return left;
    }

    /** This inventory as the host's IInventory, for container slots. */
    default IInventory toContainer() {
        return new ContainerAdapter(this);
    }

    /** A view of one slot of this inventory. */
    default InternalInventory getSlotInv(int slot) {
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
    static boolean canStack(ItemStack a, ItemStack b) {
        return a.func_77969_a(b) && ItemStack.func_77970_a(a, b);
    }

    /** A detached copy of another inventory's slots and rules, for simulating. */
    final class SimpleCopy implements InternalInventory {
        private final InternalInventory source;
        private final ItemStack[] stacks;

        private SimpleCopy(InternalInventory source) {
            this.source = source;
            this.stacks = new ItemStack[source.size()];
            for (int i = 0; i < this.stacks.length; i++) {
                this.stacks[i] = source.getStackInSlot(i).func_77946_l();
            }
        }

        @Override
        public int size() {
            return this.stacks.length;
        }

        @Override
        public ItemStack getStackInSlot(int slot) {
            return this.stacks[slot];
        }

        @Override
        public void setItemDirect(int slot, ItemStack stack) {
            this.stacks[slot] = stack;
        }

        @Override
        public int getSlotLimit(int slot) {
            return this.source.getSlotLimit(slot);
        }

        @Override
        public boolean isItemValid(int slot, ItemStack stack) {
            return this.source.isItemValid(slot, stack);
        }
    }
}
