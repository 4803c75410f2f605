/*
 * Stores the server's entries by serial and rebuilds a filtered, sorted list from them on each
 * update. When pins are sorted to the top, it moves pinned keys into padded pinned rows.
 * updateView is the one place that sets the scrollbar range and notifies the listener after a
 * change. The grid slots read the result through get, which maps a slot index past the pinned
 * slots onto the view at the current scroll. Clicks use resolveInteractionEntry to reach the
 * newest entry behind what is shown.
 */
package ae2.client.gui.me.common;

import ae2.api.config.PinDisplayMode;
import ae2.api.config.SortDir;
import ae2.api.config.ViewItems;
import ae2.api.stacks.AEKey;
import ae2.client.gui.me.search.AEKeySearch;
import ae2.client.gui.widgets.ISortSource;
import ae2.client.gui.widgets.Scrollbar;
import ae2.container.me.common.GridInventoryEntry;
import ae2.container.me.common.IClientRepo;

import it.unimi.dsi.fastutil.longs.Long2LongOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectLinkedOpenHashMap;
import it.unimi.dsi.fastutil.objects.Object2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.objects.ObjectArrayList;

import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.jetbrains.annotations.Nullable;

/**
 * The client's copy of a terminal's entries and the view the grid shows of them: filtered by key
 * type, view mode and search, sorted, pinned keys on top (when pins are sorted to the top) and
 * scrolled by the scrollbar. While paused, the view keeps its order and only amounts change.
 */
public class Repo implements IClientRepo {
    private final Scrollbar scrollbar;
    private final ISortSource sortSource;
    private final AEKeySearch search = new AEKeySearch();
    /** Entries by serial, in the order the server sent them. */
    private final Long2ObjectLinkedOpenHashMap<GridInventoryEntry> entries = new Long2ObjectLinkedOpenHashMap<>();
    /** The stored amount of each entry when it was first seen, for the view of moving entries. */
    private final Long2LongOpenHashMap firstAmounts = new Long2LongOpenHashMap();
    /**
     * Holds the filtered and sorted entries, minus those moved into pinnedView.
     */
    private final ObjectArrayList<GridInventoryEntry> view = new ObjectArrayList<>();
    /** The pinned part of the view, one slot per pin; empty slots are null. */
    private final ObjectArrayList<GridInventoryEntry> pinnedView = new ObjectArrayList<>();
    private String searchString = "";
    private int rowSize = 9;
    private int terminalRows = 1;
    /**
     * Holds 0 unless pins are sorted to the top and at least one pinned key has an entry;
     * takePinned sets it.
     */
    private int pinnedRows;
    private boolean paused;
    private boolean enabled = true;
    @Nullable
    private Runnable updateViewListener;

    public Repo(Scrollbar scrollbar, ISortSource sortSource) {
        this.scrollbar = scrollbar;
        this.sortSource = sortSource;
    }

    /**
     * Takes the server's entries: a full update replaces all, a partial one adds and replaces by
     * serial. An entry with nothing stored that cannot be crafted is gone. A key that arrives in
     * stock ends its pending crafting job.
     */
    @Override
    public void handleUpdate(boolean fullUpdate, List<GridInventoryEntry> update) {
        if (fullUpdate) {
            this.entries.clear();
            // Clearing the first amounts too makes the flowing view measure change from the state
            // of this full update.
            this.firstAmounts.clear();
        }
        for (GridInventoryEntry entry : update) {
            // Since && binds tighter than ||, an entry goes either when it has no key, or when it
            // has nothing stored and is not craftable.
            if (entry.what() == null || entry.storedAmount() <= 0 && !entry.craftable()) {
                this.entries.remove(entry.serial());
                continue;
            }
            this.entries.put(entry.serial(), entry);
            // The first amount is recorded only once per serial, so later updates keep the same
            // baseline for the flowing view.
            if (!this.firstAmounts.containsKey(entry.serial())) {
                this.firstAmounts.put(entry.serial(), entry.storedAmount());
            }
            if (entry.storedAmount() > 0) {
                // Any stock of the key, even a single unit, ends its pending crafting job.
                PendingCraftingJobs.jobFinished(entry.what());
            }
        }
        updateView();
    }

    public void setRowSize(int rowSize) {
        // The minimum of 1 keeps the row divisions in updateView and takePinned from dividing by
        // zero.
        this.rowSize = Math.max(1, rowSize);
    }

    public void setTerminalRows(int rows) {
        this.terminalRows = Math.max(1, rows);
    }

    public void setUpdateViewListener(Runnable listener) {
        this.updateViewListener = listener;
    }

    public void setPaused(boolean paused) {
        this.paused = paused;
    }

    /** A disabled repo (the terminal is offline) shows nothing. */
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public String getSearchString() {
        return this.searchString;
    }

    public void setSearchString(String searchString) {
        this.searchString = searchString;
        this.search.setSearchString(searchString);
    }

    /**
     * Rebuilds the view. While paused only the amounts of the shown entries are refreshed (an entry
     * that is gone stays with its last amount), so nothing moves under the mouse.
     */
    public void updateView() {
        // A paused view that is still empty is rebuilt anyway, so the first entries can appear.
        if (this.paused && !this.view.isEmpty()) {
            refreshInPlace(this.view);
            refreshInPlace(this.pinnedView);
        } else {
            rebuild();
        }
        // The rows left for scrolling after the pinned rows, at least 1. With 6 terminal rows, 1
        // pinned row, 50 entries and a row size of 9, the view needs 6 rows, so the scroll range
        // is 0 to 1 with a page of 5.
        var pageRows = Math.max(1, this.terminalRows - this.pinnedRows);
        int rows = (this.view.size() + this.rowSize - 1) / this.rowSize;
        this.scrollbar.setRange(0, Math.max(0, rows - pageRows), pageRows);
        if (this.updateViewListener != null) {
            this.updateViewListener.run();
        }
    }

    private void refreshInPlace(List<GridInventoryEntry> shown) {
        // Entries are looked up by serial. Null padding slots and entries that are gone are left
        // as they stand.
        for (int i = 0; i < shown.size(); i++) {
            var entry = shown.get(i);
            if (entry != null) {
                var current = this.entries.get(entry.serial());
                if (current != null) {
                    shown.set(i, current);
                }
            }
        }
    }

    private void rebuild() {
        this.view.clear();
        this.pinnedView.clear();
        this.pinnedRows = 0;
        // A disabled repo leaves both lists empty and pinnedRows at 0.
        if (!this.enabled) {
            return;
        }
        var types = this.sortSource.getSortKeyTypes();
        var display = this.sortSource.getSortDisplay();
        for (GridInventoryEntry entry : this.entries.values()) {
            var what = entry.what();
            if (types.contains(what.getType()) && shows(display, entry) && this.search.matches(what)) {
                this.view.add(entry);
            }
        }
        Comparator<GridInventoryEntry> order = switch (this.sortSource.getSortBy()) {
            case NAME -> Comparator.comparing(entry -> name(entry.what()));
            // By default the order is ascending, smallest stored amount first; DESCENDING reverses
            // this and every other order.
            case AMOUNT -> Comparator.comparingLong(GridInventoryEntry::storedAmount);
            case MOD -> Comparator.<GridInventoryEntry, String>comparing(entry -> AEKeySearch.modId(entry.what()))
                    .thenComparing(entry -> name(entry.what()));
        };
        if (this.sortSource.getSortDir() == SortDir.DESCENDING) {
            order = order.reversed();
        }
        this.view.sort(order);
        if (this.sortSource.getPinDisplayMode() == PinDisplayMode.SORT_TOP) {
            takePinned();
        }
    }

    /** Moves the pinned keys that the network knows out of the view into the pinned rows. */
    private void takePinned() {
        Map<AEKey, GridInventoryEntry> byKey = new Object2ObjectOpenHashMap<>();
        for (GridInventoryEntry entry : this.entries.values()) {
            byKey.put(entry.what(), entry);
        }
        // Entries are looked up among all entries, not only those in the view, so a pinned key
        // shows even when the type filter, view mode or search hides it; in that case view.remove
        // finds nothing. Pins with no entry are skipped.
        for (AEKey key : PinnedKeys.getPinnedKeys()) {
            var entry = byKey.get(key);
            if (entry != null) {
                this.view.remove(entry);
                this.pinnedView.add(entry);
            }
        }
        if (!this.pinnedView.isEmpty()) {
            // This rounds up to whole rows and pads them with nulls: 4 pins with a row size of 9
            // make 1 row with 5 empty slots.
            this.pinnedRows = (this.pinnedView.size() + this.rowSize - 1) / this.rowSize;
            while (this.pinnedView.size() < this.pinnedRows * this.rowSize) {
                this.pinnedView.add(null);
            }
        }
    }

    private boolean shows(ViewItems display, GridInventoryEntry entry) {
        return switch (display) {
            case ALL -> true;
            case STORED -> entry.storedAmount() > 0;
            case CRAFTABLE -> entry.craftable();
            // Every stored entry has a first amount, because handleUpdate records one when it
            // stores the serial.
            case FLOWING -> entry.storedAmount() != this.firstAmounts.get(entry.serial());
        };
    }

    private static String name(AEKey what) {
        // Lower case in the root locale makes the name order ignore case in the same way under
        // every locale.
        return what.getDisplayName().func_150260_c().toLowerCase(Locale.ROOT);
    }

    public int getPinnedRowCount() {
        return this.pinnedRows;
    }

    /** How many grid slots the pinned rows take. */
    int getPinnedRowSlots() {
        return this.pinnedRows * this.rowSize;
    }

    public boolean hasPinnedRow() {
        return this.pinnedRows > 0;
    }

    /** How many entries the scrolled part of the view holds. */
    public int getScrollableSize() {
        return this.view.size();
    }

    /**
     * The entry shown in a grid slot: the pinned rows first, then the view from the scrolled row.
     */
    @Nullable
    public GridInventoryEntry get(int slotIndex) {
        int pinnedSlots = getPinnedRowSlots();
        if (slotIndex < pinnedSlots) {
            return slotIndex >= 0 ? this.pinnedView.get(slotIndex) : null;
        }
        // With 9 pinned slots, a row size of 9 and scroll 2, slot 12 maps to 12 - 9 + 2 * 9 = 21
        // in the view.
        int index = slotIndex - pinnedSlots + this.scrollbar.getCurrentScroll() * this.rowSize;
        return index >= 0 && index < this.view.size() ? this.view.get(index) : null;
    }

    @Nullable
    public GridInventoryEntry getByKey(AEKey what) {
        // This is a linear scan that returns the first entry with an equal key.
        for (GridInventoryEntry entry : this.entries.values()) {
            if (what.equals(entry.what())) {
                return entry;
            }
        }
        return null;
    }

    /**
     * The entry a click on a shown entry acts on: its current state, which a paused view may not
     * show yet; null when the entry is gone or nothing was shown.
     */
    @Nullable
    public GridInventoryEntry resolveInteractionEntry(@Nullable GridInventoryEntry shown) {
        // The entry is looked up by serial, so it has the newest amount even while the paused view
        // still shows an older copy.
        return shown == null ? null : this.entries.get(shown.serial());
    }

    @Nullable
    public PinnedKeys.PinReason getPinReason(GridInventoryEntry entry) {
        return entry.what() == null ? null : PinnedKeys.getPinReason(entry.what());
    }
}
