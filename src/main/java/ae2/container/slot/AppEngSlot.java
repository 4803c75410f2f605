package ae2.container.slot;

import ae2.api.inventories.InternalInventory;

import net.minecraft.inventory.Slot;

import org.jetbrains.annotations.Nullable;

/**
 * A container slot over one slot of an internal inventory, with an optional background icon.
 */
public class AppEngSlot extends Slot {
    private final InternalInventory inventory;
    @Nullable
    private SlotBackgroundIcon backgroundIcon;

    public AppEngSlot(InternalInventory inventory, int index, int x, int y) {
        super(inventory.toContainer(), index, x, y);
        this.inventory = inventory;
    }

    public InternalInventory getInventory() {
        return this.inventory;
    }

    @Nullable
    public SlotBackgroundIcon getBackgroundIcon() {
        return this.backgroundIcon;
    }

    public void setBackgroundIcon(@Nullable SlotBackgroundIcon backgroundIcon) {
        this.backgroundIcon = backgroundIcon;
    }
}
