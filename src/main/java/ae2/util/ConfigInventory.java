/*
 * A fixed-size array of nullable generic stacks, made through its Builder, with overstacking off
 * unless the builder turns it on. setStack is the only write. It turns empty input into null and,
 * with overstacking off, clamps the amount to the max stack size of the stack's item form.
 * createGuiWrapper exposes the same array to item slots.
 */
package ae2.util;

import ae2.api.stacks.GenericStack;

import java.util.Arrays;

import org.jetbrains.annotations.Nullable;

/**
 * A row of filter stacks (any key, any amount), such as the marks of a pattern replacement. Unless
 * overstacking is allowed, an item amount is kept within the item's stack size.
 */
public final class ConfigInventory {
    private final GenericStack[] stacks;
    private final boolean allowOverstacking;

    private ConfigInventory(int size, boolean allowOverstacking) {
        this.stacks = new GenericStack[size];
        this.allowOverstacking = allowOverstacking;
    }

    public static Builder configStacks(int size) {
        return new Builder(size);
    }

    public int size() {
        return this.stacks.length;
    }

    @Nullable
    public GenericStack getStack(int slot) {
        // Null means an empty slot; a slot outside the array throws.
        return this.stacks[slot];
    }

    /** Null or an amount below one empties the slot. */
    public void setStack(int slot, @Nullable GenericStack stack) {
        if (stack == null || stack.amount() <= 0) {
            this.stacks[slot] = null;
            return;
        }
        // Example with overstacking off: 100 of an item whose stack size is 64 is stored as 64. If
        // wrapping gives an empty item stack, the limit stays Long.MAX_VALUE and the amount is
        // never cut.
        long limit = Long.MAX_VALUE;
        if (!this.allowOverstacking) {
            var item = GenericStack.wrapInItemStack(stack);
            if (!item.func_190926_b()) {
                limit = item.func_77976_d();
            }
        }
        // A stack within the limit is stored as given; only a clamped one is replaced by a new
        // stack.
        this.stacks[slot] = stack.amount() > limit ? new GenericStack(stack.what(), limit) : stack;
    }

    /** The slots as item stacks, for container slots and screens. */
    public ConfigGuiInventory createGuiWrapper() {
        return new ConfigGuiInventory(this);
    }

    @Override
    public String toString() {
        return Arrays.toString(this.stacks);
    }

    public static final class Builder {
        private final int size;
        /**
         * False unless allowOverstacking sets it.
         */
        private boolean allowOverstacking;

        private Builder(int size) {
            this.size = size;
        }

        public Builder allowOverstacking(boolean allowOverstacking) {
            this.allowOverstacking = allowOverstacking;
            return this;
        }

        public ConfigInventory build() {
            return new ConfigInventory(this.size, this.allowOverstacking);
        }
    }
}
