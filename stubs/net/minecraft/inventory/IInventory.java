// Stand-in for Minecraft 1.12.2's IInventory (host stand-in, written from the mod's calls): a
// fixed number of stack slots, as containers and slots see them.
package net.minecraft.inventory;

import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.item.ItemStack;
import net.minecraft.util.text.ITextComponent;

public interface IInventory {
    /** getSizeInventory */
    int func_70302_i_();

    /** isEmpty */
    boolean func_191420_l();

    /** getStackInSlot */
    ItemStack func_70301_a(int slot);

    /** decrStackSize: takes up to count items out of the slot */
    ItemStack func_70298_a(int slot, int count);

    /** removeStackFromSlot */
    ItemStack func_70304_b(int slot);

    /** setInventorySlotContents */
    void func_70299_a(int slot, ItemStack stack);

    /** getInventoryStackLimit */
    int func_70297_j_();

    /** markDirty */
    void func_70296_d();

    /** isUsableByPlayer */
    boolean func_70300_a(EntityPlayer player);

    /** openInventory */
    void func_174889_b(EntityPlayer player);

    /** closeInventory */
    void func_174886_c(EntityPlayer player);

    /** isItemValidForSlot */
    boolean func_94041_b(int slot, ItemStack stack);

    /** getField */
    int func_174887_a_(int id);

    /** setField */
    void func_174885_b(int id, int value);

    /** getFieldCount */
    int func_174890_g();

    /** clear */
    void func_174888_l();

    /** getName */
    String func_70005_c_();

    /** hasCustomName */
    boolean func_145818_k_();

    /** getDisplayName */
    ITextComponent func_145748_c_();
}
