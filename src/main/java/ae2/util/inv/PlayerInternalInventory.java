/*
 * Exposes the player's main inventory list through InternalInventory. Reads and writes go straight
 * to that list, so changes show in the player's inventory at once.
 */
package ae2.util.inv;

import ae2.api.inventories.InternalInventory;

import net.minecraft.entity.player.InventoryPlayer;
import net.minecraft.item.ItemStack;

/**
 * The main inventory of a player (hotbar first, then the three rows) as an internal inventory.
 */
public final class PlayerInternalInventory implements InternalInventory {
    private final InventoryPlayer inventory;

    public PlayerInternalInventory(InventoryPlayer inventory) {
        this.inventory = inventory;
    }

    @Override
    public int size() {
        return this.inventory.field_70462_a.size();
    }

    @Override
    public ItemStack getStackInSlot(int slot) {
        return this.inventory.field_70462_a.get(slot);
    }

    @Override
    public void setItemDirect(int slot, ItemStack stack) {
        // Stores the given stack object in the list itself.
        this.inventory.field_70462_a.set(slot, stack);
        this.inventory.func_70296_d();
    }

    @Override
    public int getSlotLimit(int slot) {
        return this.inventory.func_70297_j_();
    }
}
