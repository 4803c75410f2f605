/*
 * Turns presses on grid slots and player inventory slots into one of three things: pin changes,
 * craft requests or container interactions. Each handled press ends with the afterInteraction
 * callback, so the caller can refresh the view. Presses that do nothing return before that
 * callback runs.
 */
package ae2.client.gui.me.common;

import ae2.api.stacks.AEItemKey;
import ae2.api.stacks.AEKey;
import ae2.container.me.common.ContainerMEStorage;
import ae2.helpers.InventoryAction;

import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import net.minecraft.client.gui.GuiScreen;
import net.minecraft.inventory.ClickType;
import net.minecraft.inventory.Slot;

/**
 * What presses on the terminal grid do. A press puts the carried stack into the network or takes
 * from the entry (left: a stack, right: half; shift moves it into the player's inventory). An
 * entry that can only be crafted is pinned for crafting instead. With Alt held, a press pins or
 * unpins the key, on the grid as from the player's inventory.
 */
public class TerminalGridInteraction {
    private final ContainerMEStorage container;
    private final Repo repo;
    private final BooleanSupplier interactionAllowed;
    private final BooleanSupplier craftableView;
    private final Runnable afterInteraction;

    public TerminalGridInteraction(ContainerMEStorage container, Repo repo, BooleanSupplier interactionAllowed,
            BooleanSupplier craftableView, Runnable afterInteraction) {
        this.container = container;
        this.repo = repo;
        this.interactionAllowed = interactionAllowed;
        this.craftableView = craftableView;
        this.afterInteraction = afterInteraction;
    }

    public void handleRepoSlotMouseClick(RepoSlot slot, int mouseButton, ClickType type) {
        if (!this.interactionAllowed.getAsBoolean()) {
            return;
        }
        // The shown entry is resolved to its current state by serial, so a paused view acts on the
        // newest amount; an entry that is gone becomes null.
        var entry = this.repo.resolveInteractionEntry(slot.getEntry());
        boolean carrying = !this.container.getPlayerInventory().func_70445_o().func_190926_b();
        // With Alt held, a press on an entry only toggles its pin, whatever button or click type.
        if (entry != null && GuiScreen.func_175283_s()) {
            togglePin(entry.what());
        } else if (entry != null && !carrying
                && TerminalGridRenderer.craftOnly(entry, this.craftableView.getAsBoolean())) {
            PinnedKeys.pinKey(entry.what(), PinnedKeys.PinReason.CRAFTING);
            PendingCraftingJobs.jobStarted(entry.what());
        } else {
            // A press on an empty slot with a carried stack puts it into the network (serial -1).
            long serial = entry != null ? entry.serial() : -1L;
            var action = switch (type) {
                case QUICK_MOVE -> entry != null && !carrying ? InventoryAction.SHIFT_CLICK : null;
                // A right press maps to split-or-place-single and any other button to
                // pickup-or-set-down; a shift press on an empty slot or while carrying maps to
                // nothing.
                case PICKUP -> mouseButton == 1 ? InventoryAction.SPLIT_OR_PLACE_SINGLE
                        : InventoryAction.PICKUP_OR_SET_DOWN;
                default -> null;
            };
            // A press on an empty slot with an empty hand has nothing to act on, so it returns
            // without running the callback.
            if (action == null || entry == null && !carrying) {
                return;
            }
            this.container.handleInteraction(serial, action);
        }
        this.afterInteraction.run();
    }

    /** A key dropped onto a free pinned slot is pinned there by the player. */
    public boolean acceptManualPinGhost(AEKey what, RepoSlot slot) {
        // Only a free slot in the pinned rows accepts a dropped key; anything else returns false
        // with no change.
        if (!slot.isEmptyUserPinSlot()) {
            return false;
        }
        PinnedKeys.pinKey(what, PinnedKeys.PinReason.USER);
        this.afterInteraction.run();
        return true;
    }

    /**
     * Alt and a left press on a stack of the player's inventory pins (or unpins) its item; with
     * Shift too, the stack also moves into the network through quickMove. Returns whether the
     * press was taken, so that the normal click is skipped.
     */
    public boolean handlePlayerInventoryPinShortcut(Slot slot, int mouseButton, ClickType type,
            Consumer<Slot> quickMove) {
        if (!GuiScreen.func_175283_s() || mouseButton != 0 || !slot.func_75216_d()
                || type != ClickType.PICKUP && type != ClickType.QUICK_MOVE) {
            return false;
        }
        var what = AEItemKey.of(slot.func_75211_c());
        // A shift press always pins, never unpins, so a key that is already pinned stays pinned
        // while its stack moves into the network.
        if (type == ClickType.QUICK_MOVE) {
            PinnedKeys.pinKey(what, PinnedKeys.PinReason.USER);
            quickMove.accept(slot);
        } else {
            togglePin(what);
        }
        this.afterInteraction.run();
        return true;
    }

    /**
     * A pin of either reason is removed; an unpinned key becomes a hand pin.
     */
    private static void togglePin(AEKey what) {
        if (PinnedKeys.isPinned(what)) {
            PinnedKeys.unpinKey(what);
        } else {
            PinnedKeys.pinKey(what, PinnedKeys.PinReason.USER);
        }
    }
}
