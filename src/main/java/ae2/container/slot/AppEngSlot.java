/*
 * Adapts one slot of an InternalInventory to a Minecraft Slot through the inventory's container
 * view, and leaves validity checks to the inventory itself. It also carries a background icon for
 * screens and the container it was added to, which isRemote uses to decide the side.
 */
package ae2.container.slot;

import ae2.api.inventories.InternalInventory;
import ae2.container.AEBaseContainer;

import net.minecraft.inventory.Slot;
import net.minecraft.item.ItemStack;

import org.jetbrains.annotations.Nullable;

/**
 * A container slot over one slot of an internal inventory, with an optional background icon.
 */
public class AppEngSlot extends Slot {
    private final InternalInventory inventory;
    @Nullable
    private SlotBackgroundIcon backgroundIcon;
    /** The container the slot was added to; none for a slot a screen keeps for itself. */
    @Nullable
    private AEBaseContainer container;

    public AppEngSlot(InternalInventory inventory, int index, int x, int y) {
        // The Slot superclass works on the container form, while the inventory itself is kept for
        // checks and subclasses.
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

    @Nullable
    public AEBaseContainer getContainer() {
        return this.container;
    }

    public void setContainer(@Nullable AEBaseContainer container) {
        this.container = container;
    }

    /** On the client: in a client container, or a screen's own slot with no container. */
    protected boolean isRemote() {
        return this.container == null || this.container.isClientSide();
    }

    /** isItemValid: the slot takes what its inventory takes there (a pattern slot only patterns). */
    @Override
    public boolean func_75214_a(ItemStack stack) {
        // The check uses this slot's index within the inventory.
        return this.inventory.isItemValid(this.getSlotIndex(), stack);
    }

    /** What a screen shows in the slot; by default what it holds. */
    public ItemStack getDisplayStack() {
        // Subclasses can override this to show something other than the real contents.
        return this.func_75211_c();
    }
}
