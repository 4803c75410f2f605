/*
 * Adapts a ConfigInventory to the item-slot InternalInventory interface. Reads wrap each filter
 * stack in an item stack, and writes unwrap the item stack and pass it to the delegate's setStack.
 * The delegate's emptying and clamping rules therefore apply to every write made through slots.
 */
package ae2.util;

import ae2.api.inventories.InternalInventory;
import ae2.api.stacks.GenericStack;

import net.minecraft.item.ItemStack;

/**
 * A config inventory seen as item slots: each filter stack shows as an item stack of its amount,
 * and an item stack put in becomes the filter.
 */
public final class ConfigGuiInventory implements InternalInventory {
    private final ConfigInventory delegate;

    /**
     * Package-private: instances come from ConfigInventory.createGuiWrapper.
     */
    ConfigGuiInventory(ConfigInventory delegate) {
        this.delegate = delegate;
    }

    public ConfigInventory getDelegate() {
        return this.delegate;
    }

    @Override
    public int size() {
        return this.delegate.size();
    }

    @Override
    public ItemStack getStackInSlot(int slot) {
        var stack = this.delegate.getStack(slot);
        // An empty filter slot shows as the empty item stack, never as null.
        return stack == null ? ItemStack.field_190927_a : GenericStack.wrapInItemStack(stack);
    }

    @Override
    public void setItemDirect(int slot, ItemStack stack) {
        this.delegate.setStack(slot, GenericStack.fromItemStack(stack));
    }

    @Override
    public int getSlotLimit(int slot) {
        // No cap here; any amount limit is applied by the delegate when a stack is set.
        return Integer.MAX_VALUE;
    }
}
