/*
 * Moves pattern items between a grid's storage, the player's inventory and pattern containers on
 * that grid. Encoded patterns are paid for with blank patterns withdrawn from storage, copies are
 * paid for with a copy material, and existing patterns can be pulled out of container slots or
 * rewritten in place. Each operation returns a Result carrying a count and a reason string that is
 * empty on success. Anything withdrawn before a step that then fails is handed back through
 * returnMaterial, which falls back to the player's inventory and then to dropping items.
 */
package ae2.container.me.starmap;

import ae2.api.config.Actionable;
import ae2.api.crafting.IAssemblerPattern;
import ae2.api.crafting.IPatternDetails;
import ae2.api.inventories.InternalInventory;
import ae2.api.networking.IGrid;
import ae2.api.stacks.AEItemKey;
import ae2.api.stacks.AEKey;
import ae2.api.starmap.StarmapEncoders;
import ae2.container.AEBaseContainer;
import ae2.core.AELog;
import ae2.core.definitions.AEItems;
import ae2.helpers.patternprovider.PatternContainer;
import ae2.starmap.StarmapGrid;
import ae2.util.inv.PlayerInternalInventory;

import com.google.common.collect.Iterators;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;
import it.unimi.dsi.fastutil.objects.ObjectLists;

import java.util.List;

import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.item.ItemStack;

import org.jetbrains.annotations.Nullable;

final class StarmapTransfers {
    private final AEBaseContainer menu;
    /**
     * Wraps the player's inventory. Every delivery, and every space check through simulateAdd,
     * goes through this one object.
     */
    private final PlayerInternalInventory backpack;

    StarmapTransfers(AEBaseContainer menu) {
        this.menu = menu;
        backpack = new PlayerInternalInventory(menu.getPlayerInventory());
    }

    private static AEItemKey blankKey() {
        return AEItemKey.of(AEItems.BLANK_PATTERN.stack());
    }

    /**
     * Works on a copy, so the caller's template stack (often the encoded pattern) is never
     * resized.
     */
    private static ItemStack withCount(ItemStack input, int count) {
        var stack = input.func_77946_l();
        stack.func_190920_e(count);
        return stack;
    }

    /**
     * With clear off, the extracted patterns themselves go to the backpack.
     */
    static int extractSlot(InternalInventory inv, int slot, AEItemKey key, InternalInventory backpack) {
        return extractSlot(inv, slot, key, backpack, false);
    }

    /**
     * Snapshots the slot, simulates taking all of it, and sizes the real extraction by what the
     * backpack can absorb. For example, with 5 patterns in the slot and room for 3, simulateAdd
     * leaves 2, so capacity is 3. With clear on, the backpack receives the same number of blank
     * patterns instead, so space is measured with blanks. Returns the count that actually reached
     * the backpack.
     */
    private static int extractSlot(InternalInventory inv, int slot, AEItemKey key, InternalInventory backpack,
            boolean clear) {
        var original = inv.getStackInSlot(slot).func_77946_l();
        if (!key.matches(original)) {
            return 0;
        }
        // Guards against an inventory whose extractable item differs from what the slot reports.
        var offered = inv.extractItem(slot, original.func_190916_E(), true);
        if (!key.matches(offered)) {
            return 0;
        }

        var returned = clear ? AEItems.BLANK_PATTERN.stack(offered.func_190916_E()) : offered;
        int capacity = offered.func_190916_E() - backpack.simulateAdd(returned).func_190916_E();
        if (capacity <= 0) {
            return 0;
        }

        ItemStack extracted;
        try {
            // If the real extraction throws or yields a different item, the slot is reset to the
            // snapshot and nothing counts as moved.
            extracted = inv.extractItem(slot, capacity, false);
        } catch (RuntimeException e) {
            AELog.warn(e, "Starmap extraction failed in slot %d", slot);
            restoreSlot(inv, slot, original);
            return 0;
        }
        if (!key.matches(extracted)) {
            restoreSlot(inv, slot, original);
            return 0;
        }

        int total = extracted.func_190916_E();
        var delivered = clear ? AEItems.BLANK_PATTERN.stack(total) : extracted;
        var excess = backpack.addItems(delivered);
        if (!excess.func_190926_b()) {
            // Put back whatever the backpack could not hold.
            inv.setItemDirect(slot, key.toStack(inv.getStackInSlot(slot).func_190916_E() + excess.func_190916_E()));
        }
        // For example, 3 extracted with 1 pushed back into the slot reports 2.
        return total - excess.func_190916_E();
    }

    /**
     * Writes the snapshot back only if the slot has diverged from it. If the write throws but the
     * slot nevertheless ends up matching, the error is only logged. Otherwise it propagates.
     */
    private static void restoreSlot(InternalInventory inventory, int slot, ItemStack original) {
        if (ItemStack.func_77989_b(original, inventory.getStackInSlot(slot))) {
            return;
        }
        try {
            inventory.setItemDirect(slot, original);
        } catch (RuntimeException e) {
            if (ItemStack.func_77989_b(original, inventory.getStackInSlot(slot))) {
                AELog.warn(e, "Starmap rollback notification failed in slot %d", slot);
            } else {
                throw e;
            }
        }
    }

    /**
     * Copies the lazily produced targets into a list so they can be held past this call.
     */
    List<PatternContainer> targets(IGrid grid, ItemStack encoded, IPatternDetails details) {
        return new ObjectArrayList<>(StarmapTargets.available(grid, menu.getPlayer(), encoded, details));
    }

    @Nullable
    PatternContainer automaticTarget(IGrid grid, ItemStack encoded, IPatternDetails details) {
        if (details instanceof IAssemblerPattern && grid.getCraftingService().isKnownPattern(details.getDefinition())) {
            return null;
        }
        var targets = StarmapTargets.available(grid, menu.getPlayer(), encoded, details);
        return targets.hasNext() ? targets.next() : null;
    }

    /**
     * Checks run before any blank is taken: the duplicate test applies only when no container was
     * chosen, and targets are narrowed to the selected one by identity. One blank is then
     * withdrawn as the cost, and targets are tried in order until one accepts the pattern. The
     * finally block returns the blank on every path that does not upload, including exceptions.
     */
    Result upload(IGrid grid, ItemStack encoded, IPatternDetails details, @Nullable PatternContainer selected) {
        if (selected == null && details instanceof IAssemblerPattern
                && grid.getCraftingService().isKnownPattern(details.getDefinition())) {
            return Result.failed("duplicate");
        }
        var targets = Iterators.filter(StarmapTargets.available(grid, menu.getPlayer(), encoded, details),
                provider -> selected == null || selected == provider);
        if (!targets.hasNext()) {
            return Result.failed("no_target");
        }
        if (withdrawBlanks(grid, 1) == 0) {
            return Result.failed("no_blank");
        }

        boolean uploaded = false;
        try {
            while (targets.hasNext()) {
                var target = targets.next();
                // A target may have moved to another grid since it was listed, or may refuse the
                // pattern. Either way the next one is tried.
                if (target.getGrid() != grid || !StarmapTargets.insert(target, encoded)) {
                    continue;
                }
                uploaded = true;
                return Result.delivered(1);
            }
            return Result.failed("no_target");
        } finally {
            if (!uploaded) {
                returnBlanks(grid, 1);
            }
        }
    }

    /**
     * The space check runs before the material is extracted, so a full inventory costs nothing. If
     * the later add still fails or throws, the single unit of material goes back to storage.
     */
    Result cloneToBackpack(IGrid grid, IPatternDetails pattern) {
        if (!pattern.canCopy()) {
            return Result.failed("cannot_copy");
        }
        var material = pattern.getCopyMaterial();
        if (material == null) {
            return Result.failed("cannot_copy");
        }
        var key = pattern.copy();
        if (key == null) {
            return Result.failed("cannot_copy");
        }
        var copy = key.toStack(1);
        if (!backpack.simulateAdd(copy).func_190926_b()) {
            return Result.failed("inventory_full");
        }

        var storage = grid.getStorageService().getInventory();
        if (storage.extract(material, 1, Actionable.MODULATE, menu.getActionSource()) == 0) {
            return Result.failed("no_copy_material");
        }
        boolean delivered = false;
        try {
            delivered = backpack.addItems(copy).func_190926_b();
            return delivered ? Result.delivered(1) : Result.failed("inventory_full");
        } finally {
            if (!delivered) {
                returnMaterial(grid, material, 1);
            }
        }
    }

    /**
     * A shift-take fills up to one full stack, limited by backpack space. For example, with a
     * limit of 64 and 60 refused by simulateAdd, capacity is 4. A plain take adds exactly one to
     * the cursor, and only if the cursor is empty or holds the same item below its maximum.
     */
    Result take(IGrid grid, ItemStack encoded, boolean shift) {
        var cursor = menu.getPlayerInventory().func_70445_o();
        var key = AEItemKey.of(encoded);
        if (key == null) {
            return Result.failed("stale");
        }

        int capacity;
        if (shift) {
            int limit = encoded.func_77976_d();
            capacity = limit - backpack.simulateAdd(withCount(encoded, limit)).func_190916_E();
        } else {
            // && binds tighter than ||, so an empty cursor alone is enough.
            capacity = cursor.func_190926_b() || key.matches(cursor) && cursor.func_190916_E() < cursor.func_77976_d() ? 1
                    : 0;
        }
        if (capacity == 0) {
            return Result.failed(shift ? "inventory_full" : "cursor_full");
        }

        // Storage may hold fewer blanks than capacity, so the count delivered is whatever was
        // actually withdrawn.
        int blanks = withdrawBlanks(grid, capacity);
        if (blanks == 0) {
            return Result.failed("no_blank");
        }
        if (shift) {
            int left = backpack.addItems(withCount(encoded, blanks)).func_190916_E();
            // Blanks whose encoded counterparts did not fit are returned, so each delivered
            // pattern costs exactly one blank.
            returnBlanks(grid, left);
            if (left == blanks) {
                return Result.failed("inventory_full");
            }
            blanks -= left;
        } else {
            menu.getPlayerInventory().func_70437_b(withCount(encoded, cursor.func_190916_E() + 1));
        }
        syncPlayer();
        return Result.delivered(blanks);
    }

    /**
     * Returns how many blanks were really removed, from 0 up to amount.
     */
    int withdrawBlanks(IGrid grid, int amount) {
        return (int) grid.getStorageService().getInventory().extract(blankKey(), amount, Actionable.MODULATE,
                menu.getActionSource());
    }

    void returnBlanks(IGrid grid, int count) {
        returnMaterial(grid, blankKey(), count);
    }

    /**
     * Storage insertion comes first. Whatever storage refuses is turned into item drops by the key
     * itself, placed in the backpack where possible, and otherwise dropped by the player.
     */
    private void returnMaterial(IGrid grid, AEKey material, int count) {
        if (count == 0) {
            return;
        }
        long inserted = grid.getStorageService().getInventory().insert(material, count, Actionable.MODULATE,
                menu.getActionSource());
        if (inserted >= count) {
            return;
        }

        var drops = new ObjectArrayList<ItemStack>();
        material.addDrops(count - inserted, drops, menu.getPlayer().field_70170_p, menu.getPlayer().func_180425_c());
        for (int i = 0; i < drops.size(); i++) {
            var left = backpack.addItems(drops.get(i));
            if (!left.func_190926_b()) {
                menu.getPlayer().func_71019_a(left, false);
            }
        }
        syncPlayer();
    }

    /**
     * Uses every source the starmap service currently lists for this pattern.
     */
    Result extract(IGrid grid, AEItemKey original) {
        return extract(grid, original, grid.getService(StarmapGrid.class).sources(original), false);
    }

    /**
     * Only sources with a writable, non-null target on this same grid are touched. The slot loop
     * stops as soon as the target turns read-only, leaves the grid, or a slot index falls outside
     * the inventory. Anything a source lists but did not give up is reported. For example, a count
     * of 4 with 1 moved adds 3 to skipped and the line "name ×3". No sync is done when clearing,
     * because the caller only receives blanks.
     */
    Result extract(IGrid grid, AEItemKey original, List<StarmapGrid.Source> sources, boolean clear) {
        if (sources.isEmpty()) {
            return Result.failed("stale");
        }

        int delivered = 0;
        int skipped = 0;
        var retained = new ObjectArrayList<String>();
        for (var source : sources) {
            int moved = 0;
            var target = source.target();
            if (target != null && source.writable() && target.getGrid() == grid) {
                var inv = target.getTerminalPatternInventory();
                for (int slot : source.slots()) {
                    if (target.isReadOnly() || target.getGrid() != grid || slot >= inv.size()) {
                        break;
                    }
                    moved += extractSlot(inv, slot, original, backpack, clear);
                }
            }

            int remaining = source.count() - moved;
            if (remaining > 0) {
                skipped += remaining;
                retained.add(source.name() + " ×" + remaining);
            }
            delivered += moved;
        }
        if (delivered > 0 && !clear) {
            syncPlayer();
        }
        return new Result(delivered, skipped, "", retained);
    }

    Result replace(IGrid grid, AEItemKey original, ItemStack encoded, IPatternDetails details) {
        return replace(grid, original, encoded, details, grid.getService(StarmapGrid.class).sources(original));
    }

    /**
     * Validation comes before any change: a stale slot, a foreign grid or an incompatible encoder
     * or slot aborts with nothing altered. Sources that cannot be written are only counted as
     * skipped. Changes are then applied in order, and if one fails, the earlier ones are restored
     * in reverse.
     */
    Result replace(IGrid grid, AEItemKey original, ItemStack encoded, IPatternDetails details,
            List<StarmapGrid.Source> sources) {
        if (sources.isEmpty()) {
            return Result.failed("stale");
        }

        var opened = StarmapEncoders.open(details);
        var encoder = opened == null ? null : StarmapEncoders.get(opened.type());
        if (encoder == null) {
            return Result.failed("incompatible");
        }

        var changes = new ObjectArrayList<Replacement>();
        int skipped = 0;
        for (var source : sources) {
            var target = source.target();
            if (target == null || !source.writable()) {
                skipped += source.count();
                continue;
            }
            if (target.getGrid() != grid) {
                return Result.failed("stale");
            }
            if (!encoder.accepts(target, details)) {
                return Result.failed("incompatible");
            }

            var inv = target.getTerminalPatternInventory();
            for (int slot : source.slots()) {
                var stack = inv.getStackInSlot(slot);
                if (!original.matches(stack)) {
                    return Result.failed("stale");
                }
                // The replacement keeps the old stack's count, which must fit both the item's
                // maximum stack size and the slot limit.
                var updated = withCount(encoded, stack.func_190916_E());
                if (updated.func_190916_E() > Math.min(updated.func_77976_d(), inv.getSlotLimit(slot))
                        || !inv.isItemValid(slot, updated)) {
                    return Result.failed("incompatible");
                }
                changes.add(new Replacement(target, inv, slot, stack.func_77946_l(), updated));
            }
        }

        // Every source was read-only or had no target, so the result reports only the skipped
        // count.
        if (changes.isEmpty()) {
            return new Result(0, skipped, "readonly", ObjectLists.emptyList());
        }

        int delivered = 0;
        // The backing array can be longer than the list, so iteration is bounded by size rather
        // than by array length.
        Object[] applied = changes.elements();
        int count = changes.size();
        for (int i = 0; i < count; i++) {
            var change = (Replacement) applied[i];
            if (!change.apply(grid)) {
                for (int j = i - 1; j >= 0; j--) {
                    ((Replacement) applied[j]).restore();
                }
                return Result.failed("incompatible");
            }
            delivered += change.updated.func_190916_E();
        }
        return new Result(delivered, skipped, "", ObjectLists.emptyList());
    }

    /**
     * Marks the player inventory changed, and on the server also pushes the menu's inventory
     * action state to the player.
     */
    void syncPlayer() {
        menu.getPlayerInventory().func_70296_d();
        if (menu.getPlayer() instanceof EntityPlayerMP player) {
            menu.syncInventoryActionState(player);
        }
    }

    /**
     * reason is empty on success. retained lists per-source leftovers from extract, and is empty
     * otherwise.
     */
    record Result(int changed, int skipped, String reason, List<String> retained) {
        static Result failed(String reason) {
            return new Result(0, 0, reason, ObjectLists.emptyList());
        }

        static Result delivered(int changed) {
            return new Result(changed, 0, "", ObjectLists.emptyList());
        }
    }

    private record Replacement(PatternContainer provider, InternalInventory inventory, int slot, ItemStack original,
            ItemStack updated) {
        /**
         * Rechecks that the container is still writable, on this grid, and still holds exactly the
         * validated stack, since the world may have changed after planning. If an exception is
         * thrown but the slot already holds the updated stack, the swap counts as done. Any other
         * failure puts the original back.
         */
        boolean apply(IGrid grid) {
            if (provider.isReadOnly() || provider.getGrid() != grid || slot >= inventory.size()
                    || !ItemStack.func_77989_b(original, inventory.getStackInSlot(slot))) {
                return false;
            }
            try {
                var extracted = inventory.extractItem(slot, original.func_190916_E(), false);
                if (ItemStack.func_77989_b(original, extracted)
                        && inventory.insertItem(slot, updated, false).func_190926_b()) {
                    return true;
                }
            } catch (RuntimeException e) {
                AELog.warn(e, "Starmap replacement failed in slot %d", slot);
                if (ItemStack.func_77989_b(updated, inventory.getStackInSlot(slot))) {
                    return true;
                }
            }
            restore();
            return false;
        }

        void restore() {
            restoreSlot(inventory, slot, original);
        }
    }
}
