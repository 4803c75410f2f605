// Stand-in for Minecraft 1.12.2's IInventory (host stand-in, written from the mod's calls): a
// fixed number of stack slots, as containers and slots see them. What nothing in the host calls
// (the mod's own IInventory view overrides it) has one plain default here, so that the host's
// inventories need not each repeat it.
package net.minecraft.inventory;

import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.item.ItemStack;
import net.minecraft.util.text.ITextComponent;

public interface IInventory {
    /** getSizeInventory */
    int func_70302_i_();

    /** isEmpty */
    default boolean func_191420_l() {
        for (int slot = 0; slot < this.func_70302_i_(); ++slot) {
            if (!this.func_70301_a(slot).func_190926_b()) {
                return false;
            }
        }
        return true;
    }

    /** getStackInSlot */
    ItemStack func_70301_a(int slot);

    /** decrStackSize: takes up to count items out of the slot */
    ItemStack func_70298_a(int slot, int count);

    /** removeStackFromSlot */
    default ItemStack func_70304_b(int slot) {
        ItemStack stack = this.func_70301_a(slot);
        if (!stack.func_190926_b()) {
            this.func_70299_a(slot, ItemStack.field_190927_a);
        }
        return stack;
    }

    /** setInventorySlotContents */
    void func_70299_a(int slot, ItemStack stack);

    /** getInventoryStackLimit */
    int func_70297_j_();

    /** markDirty */
    void func_70296_d();

    /** isUsableByPlayer */
    default boolean func_70300_a(EntityPlayer player) {
        // Always true by default here, while Minecraft's interface has no default and its player
        // inventory refuses a dead player or one too far away.
        return true;
    }

    /** openInventory */
    default void func_174889_b(EntityPlayer player) {
    }

    /** closeInventory */
    default void func_174886_c(EntityPlayer player) {
    }

    /** isItemValidForSlot */
    default boolean func_94041_b(int slot, ItemStack stack) {
        return true;
    }

    /** getField: the host's inventories have no fields */
    default int func_174887_a_(int id) {
        return 0;
    }

    /** setField */
    default void func_174885_b(int id, int value) {
    }

    /** getFieldCount */
    default int func_174890_g() {
        return 0;
    }

    /** clear */
    default void func_174888_l() {
        for (int slot = 0; slot < this.func_70302_i_(); ++slot) {
            this.func_70299_a(slot, ItemStack.field_190927_a);
        }
    }

    /** getName */
    String func_70005_c_();

    /** hasCustomName */
    default boolean func_145818_k_() {
        return false;
    }

    /** getDisplayName */
    ITextComponent func_145748_c_();
}
