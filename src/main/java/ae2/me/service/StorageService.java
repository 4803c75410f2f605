/*
 * Holds a grid's items as a map from key to amount behind the MEStorage interface. Inserts stop at
 * Long.MAX_VALUE, extracts stop at what is stored, and simulated calls return the same amount
 * without touching the map. absorb moves all stock from another grid's service into this one when
 * grids merge.
 */
package ae2.me.service;

import ae2.api.config.Actionable;
import ae2.api.networking.IGridServiceProvider;
import ae2.api.networking.security.IActionSource;
import ae2.api.networking.storage.IStorageService;
import ae2.api.stacks.AEKey;
import ae2.api.stacks.KeyCounter;
import ae2.api.storage.MEStorage;

import it.unimi.dsi.fastutil.objects.Object2LongLinkedOpenHashMap;

/**
 * The grid's storage. Nothing in this mod mounts storage cells, so the service keeps the
 * network's stock itself for as long as the grid exists; a grid that absorbs another on a merge
 * takes over its stock.
 */
public final class StorageService implements IStorageService, IGridServiceProvider {
    /**
     * One inventory per service, so the stock lasts exactly as long as the grid's service.
     */
    private final NetworkInventory inventory = new NetworkInventory();

    @Override
    public MEStorage getInventory() {
        return this.inventory;
    }

    /** Moves the stock of a grid that merged into this one. */
    public void absorb(StorageService other) {
        for (var entry : other.inventory.stock.object2LongEntrySet()) {
            // Amounts for the same key are summed; the other map is emptied afterwards so that the
            // moved stock is held in one place only.
            this.inventory.stock.addTo(entry.getKey(), entry.getLongValue());
        }
        other.inventory.stock.clear();
    }

    private static final class NetworkInventory implements MEStorage {
        private final Object2LongLinkedOpenHashMap<AEKey> stock = new Object2LongLinkedOpenHashMap<>();

        @Override
        public long insert(AEKey what, long amount, Actionable mode, IActionSource source) {
            // Zero or negative amounts change nothing and report 0.
            if (amount <= 0) {
                return 0;
            }
            // The stock never goes past Long.MAX_VALUE; the rest does not fit.
            long stored = this.stock.getLong(what);
            // With Long.MAX_VALUE minus 5 stored and 10 offered, inserted is 5 and the other 5 is
            // refused.
            long inserted = Math.min(amount, Long.MAX_VALUE - stored);
            if (mode == Actionable.MODULATE && inserted > 0) {
                this.stock.put(what, stored + inserted);
            }
            return inserted;
        }

        @Override
        public long extract(AEKey what, long amount, Actionable mode, IActionSource source) {
            if (amount <= 0) {
                return 0;
            }
            long stored = this.stock.getLong(what);
            long extracted = Math.min(amount, stored);
            if (mode == Actionable.MODULATE && extracted > 0) {
                // An entry that reaches zero is removed, so the map holds only positive amounts;
                // with 7 stored, extracting 10 gives 7 and drops the key.
                if (extracted == stored) {
                    this.stock.removeLong(what);
                } else {
                    this.stock.put(what, stored - extracted);
                }
            }
            return extracted;
        }

        @Override
        public void getAvailableStacks(KeyCounter out) {
            // Adds into out rather than replacing its contents, so a caller can gather several
            // sources into one counter.
            for (var entry : this.stock.object2LongEntrySet()) {
                out.add(entry.getKey(), entry.getLongValue());
            }
        }
    }
}
