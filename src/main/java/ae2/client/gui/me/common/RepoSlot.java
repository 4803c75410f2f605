/*
 * Maps a fixed grid offset to whatever entry the repository shows there, fetched again on every
 * access. It refuses every insert and take through the slot interface, and reports pin state from
 * the pinned rows.
 */
package ae2.client.gui.me.common;

import ae2.api.stacks.AEItemKey;
import ae2.api.stacks.AmountFormat;
import ae2.container.me.common.GridInventoryEntry;

import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.inventory.Slot;
import net.minecraft.item.ItemStack;

import org.jetbrains.annotations.Nullable;

/**
 * A slot of the terminal grid: it shows whatever entry the repository has at its place in the
 * view and holds nothing itself, so nothing can be put into or taken out of it as a slot; clicks
 * on it go to the terminal.
 */
public class RepoSlot extends Slot {
    private final Repo repo;
    private final int offset;

    public RepoSlot(Repo repo, int offset, int displayX, int displayY) {
        // No inventory is passed; the grid offset serves as the slot index.
        super(null, offset, displayX, displayY);
        this.repo = repo;
        this.offset = offset;
    }

    @Nullable
    public GridInventoryEntry getEntry() {
        // The entry is fetched on every call, so the slot follows scrolling and view rebuilds
        // without being recreated.
        return this.repo.get(this.offset);
    }

    /** The slot's place in the grid, counted from the first pinned slot. */
    public int getRepoViewIndex() {
        return this.offset;
    }

    /** A slot of the pinned rows whose entry was pinned by the player. */
    public boolean isUserPinSlot() {
        // The first getPinnedRowSlots offsets are the pinned rows, so a higher offset can never be
        // a pin slot.
        if (this.offset >= this.repo.getPinnedRowSlots()) {
            return false;
        }
        var entry = getEntry();
        return entry != null && this.repo.getPinReason(entry) == PinnedKeys.PinReason.USER;
    }

    /** A slot of the pinned rows with no entry: a place a key can be pinned to. */
    public boolean isEmptyUserPinSlot() {
        return this.offset < this.repo.getPinnedRowSlots() && getEntry() == null;
    }

    /** The entry's stored amount as its key shows amounts in the given width. */
    public String formattedAmount(GridInventoryEntry entry, AmountFormat format) {
        // An entry without a key formats as the empty string.
        return entry.what() == null ? "" : entry.what().formatAmount(entry.storedAmount(), format);
    }

    /** getStack: the entry's item for the host's slot code, one of it; empty for other keys. */
    @Override
    public ItemStack func_75211_c() {
        var entry = getEntry();
        // Only item keys give a stack, always one item of the key; fluids and other keys give the
        // empty stack.
        return entry != null && entry.what() instanceof AEItemKey item ? item.toStack() : ItemStack.field_190927_a;
    }

    @Override
    public boolean func_75216_d() {
        // Reports true whenever an entry is shown, even for a non-item key whose stack above is
        // empty.
        return getEntry() != null;
    }

    @Override
    public boolean func_75214_a(ItemStack stack) {
        // Rejects every stack offered.
        return false;
    }

    @Override
    public boolean func_82869_a(EntityPlayer player) {
        // Returns false for every player.
        return false;
    }

    @Override
    public void func_75215_d(ItemStack stack) {
    }

    @Override
    public ItemStack func_75209_a(int amount) {
        // Returns the empty stack whatever amount is asked for.
        return ItemStack.field_190927_a;
    }
}
