// Stand-in for Minecraft 1.12.2's Slot (host stand-in, written from the mod's calls): one slot of an
// inventory placed in a container at a screen position.
package net.minecraft.inventory;

import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.item.ItemStack;

public class Slot {
    /** inventory */
    public final IInventory field_75224_c;
    /** slotNumber: the index in the container, set when added */
    public int field_75222_d;
    /** xPos */
    public int field_75223_e;
    /** yPos */
    public int field_75221_f;

    private final int slotIndex;

    public Slot(IInventory inventory, int index, int x, int y) {
        this.field_75224_c = inventory;
        this.slotIndex = index;
        this.field_75223_e = x;
        this.field_75221_f = y;
    }

    /** Forge: the index in the inventory */
    public int getSlotIndex() {
        return this.slotIndex;
    }

    /** isItemValid */
    public boolean func_75214_a(ItemStack stack) {
        return true;
    }

    /** getStack */
    public ItemStack func_75211_c() {
        return this.field_75224_c.func_70301_a(this.slotIndex);
    }

    /** getHasStack */
    public boolean func_75216_d() {
        return !this.func_75211_c().func_190926_b();
    }

    /** putStack */
    public void func_75215_d(ItemStack stack) {
        this.field_75224_c.func_70299_a(this.slotIndex, stack);
        this.func_75218_e();
    }

    /** onSlotChanged */
    public void func_75218_e() {
        this.field_75224_c.func_70296_d();
    }

    /** getSlotStackLimit */
    public int func_75219_a() {
        return this.field_75224_c.func_70297_j_();
    }

    /** getItemStackLimit: the most of this stack the slot holds */
    public int func_178170_b(ItemStack stack) {
        // Caps the slot limit at the stack's own maximum, unlike Minecraft, whose method gives the
        // slot limit alone and leaves the stack's maximum to its callers.
        return Math.min(this.func_75219_a(), stack.func_77976_d());
    }

    /** decrStackSize */
    public ItemStack func_75209_a(int amount) {
        return this.field_75224_c.func_70298_a(this.slotIndex, amount);
    }

    /** onTake: the player took the stack out */
    public ItemStack func_190901_a(EntityPlayer player, ItemStack stack) {
        this.func_75218_e();
        return stack;
    }

    /** canTakeStack */
    public boolean func_82869_a(EntityPlayer player) {
        return true;
    }

    /** isEnabled */
    public boolean func_111238_b() {
        return true;
    }
}
