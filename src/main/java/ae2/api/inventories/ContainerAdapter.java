/*
 * Exposes an InternalInventory through the vanilla IInventory interface by forwarding slot count,
 * reads, extraction, placement and validity checks to it. Writes go through setItemDirect, and
 * removals go through extractItem with its last argument false. The field, open, close and dirty
 * callbacks do nothing. Player use is always allowed, and the name is a fixed string.
 */
package ae2.api.inventories;

import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.inventory.IInventory;
import net.minecraft.item.ItemStack;
import net.minecraft.util.text.ITextComponent;
import net.minecraft.util.text.TextComponentString;

import org.jetbrains.annotations.NotNull;

class ContainerAdapter implements IInventory {

    private final InternalInventory inventory;

    public ContainerAdapter(InternalInventory inventory) {
        this.inventory = inventory;
    }

    @Override
    public int func_70302_i_() {
        return inventory.size();
    }

    @Override
    public boolean func_191420_l() {
        // Reports empty only when the inventory's iterator has no first element.
        return !inventory.iterator().hasNext();
    }

    @NotNull
    @Override
    public ItemStack func_70301_a(int slot) {
        return inventory.getStackInSlot(slot);
    }

    @NotNull
    @Override
    public ItemStack func_70298_a(int slot, int amount) {
        return inventory.extractItem(slot, amount, false);
    }

    @NotNull
    @Override
    public ItemStack func_70304_b(int slot) {
        // Asks to extract as many items as the stack currently in the slot reports through
        // func_190916_E.
        return inventory.extractItem(slot, inventory.getStackInSlot(slot).func_190916_E(), false);
    }

    @Override
    public void func_70299_a(int slot, @NotNull ItemStack stack) {
        inventory.setItemDirect(slot, stack);
    }

    @Override
    public int func_70297_j_() {
        // Starts at 64 and keeps the lowest slot limit, so the result is never above 64, and with
        // zero slots it stays 64. For example, limits of 64, 16 and 32 give 16.
        int minLimit = 64;
        for (int i = 0; i < inventory.size(); i++) {
            minLimit = Math.min(minLimit, inventory.getSlotLimit(i));
        }
        return minLimit;
    }

    @Override
    public void func_70296_d() {
        // No managed syncing to clients; the inventory is expected to synchronize itself.
    }

    @Override
    public boolean func_70300_a(@NotNull EntityPlayer player) {
        return true;
    }

    @Override
    public void func_174889_b(@NotNull EntityPlayer player) {

    }

    @Override
    public void func_174886_c(@NotNull EntityPlayer player) {

    }

    @Override
    public boolean func_94041_b(int slot, @NotNull ItemStack stack) {
        return inventory.isItemValid(slot, stack);
    }

    @Override
    public int func_174887_a_(int id) {
        return 0;
    }

    @Override
    public void func_174885_b(int id, int value) {

    }

    @Override
    public int func_174890_g() {
        return 0;
    }

    @Override
    public void func_174888_l() {
        // Clears each slot by writing ItemStack.field_190927_a directly instead of extracting.
        for (int i = 0; i < inventory.size(); i++) {
            inventory.setItemDirect(i, ItemStack.field_190927_a);
        }
    }

    @NotNull
    @Override
    public String func_70005_c_() {
        return "internal_inventory";
    }

    @Override
    public boolean func_145818_k_() {
        return false;
    }

    @NotNull
    @Override
    public ITextComponent func_145748_c_() {
        // Wraps the fixed name in a literal text component.
        return new TextComponentString(func_70005_c_());
    }
}
