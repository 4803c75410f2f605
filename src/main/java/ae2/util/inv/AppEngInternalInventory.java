/*
 * Backs a fixed number of item slots with an array that never holds null. Every setItemDirect
 * raises the version counter and runs the host's change callback. readFromNBT raises the version
 * without running the callback, so a host that loads must react itself, as the pattern provider
 * does. The filter is only consulted through isItemValid. Slots are saved as a list of compounds,
 * each tagged with its slot index.
 */
package ae2.util.inv;

import ae2.api.inventories.VersionedInternalInventory;

import java.util.Arrays;
import java.util.function.Predicate;

import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.nbt.NBTTagList;
import net.minecraftforge.common.util.Constants;

import org.jetbrains.annotations.Nullable;

/**
 * A plain inventory of slots that tells its host of every change and counts them.
 */
public class AppEngInternalInventory implements VersionedInternalInventory {
    private final ItemStack[] stacks;
    private final int slotLimit;
    @Nullable
    private final Runnable onChange;
    /**
     * Accepts everything until setFilter replaces it.
     */
    private Predicate<ItemStack> filter = stack -> true;
    /**
     * Rises on every change, so a reader can tell whether the contents changed since it last
     * looked. It is not saved.
     */
    private long version;

    public AppEngInternalInventory(@Nullable Runnable onChange, int size, int slotLimit) {
        this.stacks = new ItemStack[size];
        Arrays.fill(this.stacks, ItemStack.field_190927_a);
        this.slotLimit = slotLimit;
        this.onChange = onChange;
    }

    /** Only stacks the filter accepts may be put in (by anything but {@link #setItemDirect}). */
    public AppEngInternalInventory setFilter(Predicate<ItemStack> filter) {
        this.filter = filter;
        return this;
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
        // The given stack object itself is stored. Any empty stack is replaced by the shared empty
        // stack.
        this.stacks[slot] = stack.func_190926_b() ? ItemStack.field_190927_a : stack;
        // The version rises and the callback runs even when the slot already held an equal stack.
        this.version++;
        if (this.onChange != null) {
            this.onChange.run();
        }
    }

    @Override
    public int getSlotLimit(int slot) {
        return this.slotLimit;
    }

    @Override
    public boolean isItemValid(int slot, ItemStack stack) {
        return this.filter.test(stack);
    }

    @Override
    public long getContentsVersion() {
        return this.version;
    }

    /** Writes the non-empty slots under the key, each with its slot number. */
    public void writeToNBT(NBTTagCompound tag, String key) {
        var list = new NBTTagList();
        for (int i = 0; i < this.stacks.length; i++) {
            // Empty slots are skipped, so the "Slot" number is the only record of where each stack
            // sat.
            if (!this.stacks[i].func_190926_b()) {
                var entry = new NBTTagCompound();
                entry.func_74768_a("Slot", i);
                this.stacks[i].func_77955_b(entry);
                list.func_74742_a(entry);
            }
        }
        tag.func_74782_a(key, list);
    }

    /** Replaces every slot with what the key holds; slots it does not name become empty. */
    public void readFromNBT(NBTTagCompound tag, String key) {
        // Clearing first makes the tag hold the whole state: a slot absent from the list ends up
        // empty.
        Arrays.fill(this.stacks, ItemStack.field_190927_a);
        var list = tag.func_150295_c(key, Constants.NBT.TAG_COMPOUND);
        for (int i = 0; i < list.func_74745_c(); i++) {
            var entry = list.func_150305_b(i);
            int slot = entry.func_74762_e("Slot");
            // Indexes outside the array, such as those from a tag written for more slots, are
            // dropped.
            if (slot >= 0 && slot < this.stacks.length) {
                this.stacks[slot] = new ItemStack(entry);
            }
        }
        // No callback runs here, unlike in setItemDirect.
        this.version++;
    }
}
