/*
 * Keeps one session's view of starmap rows. It holds a map of active rows by id, an ordered set of
 * the rows shown, and inactive ghost copies that stand in for rows that left an update without a
 * row of the same definition taking their place. apply folds a batch of changes into this state,
 * reconcile computes such a batch from a new row list, mergeSearch patches search fields in place,
 * and removeSessionRows drops draft and ghost rows. When apply or removeSessionRows changes the
 * rows, it bumps revision, clears the cached snapshot and records the removed and added rows in
 * lastChange, and PendingChanges merges such records.
 */
package ae2.container.me.starmap;

import ae2.starmap.StarmapWire;
import ae2.util.ListIteration;

import it.unimi.dsi.fastutil.ints.Int2ObjectLinkedOpenHashMap;
import it.unimi.dsi.fastutil.ints.IntOpenHashSet;
import it.unimi.dsi.fastutil.ints.IntSet;
import it.unimi.dsi.fastutil.objects.Object2ObjectMap;
import it.unimi.dsi.fastutil.objects.Object2ObjectMaps;
import it.unimi.dsi.fastutil.objects.Object2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.objects.ObjectArrayList;
import it.unimi.dsi.fastutil.objects.ObjectIterator;
import it.unimi.dsi.fastutil.objects.ObjectListIterator;
import it.unimi.dsi.fastutil.objects.ObjectLists;
import it.unimi.dsi.fastutil.objects.ReferenceLinkedOpenHashSet;

import java.util.List;

import net.minecraft.nbt.NBTTagCompound;

public final class StarmapSessionRows {
    private static final String[] SEARCH_FIELDS = {"searchInputs", "outputs", "providers"};

    /**
     * Active rows by id, in insertion order; ghosts are never stored here.
     */
    private final Int2ObjectLinkedOpenHashMap<NBTTagCompound> active = new Int2ObjectLinkedOpenHashMap<>();
    /**
     * Ghost rows waiting for their definition to return, grouped by the definition compound; each
     * list is taken from its end.
     */
    private final Object2ObjectOpenHashMap<NBTTagCompound, ObjectArrayList<NBTTagCompound>> retired = new Object2ObjectOpenHashMap<>();
    /**
     * Rows currently shown, compared by identity, so two equal compounds stay separate entries;
     * rows() copies this set.
     */
    private final ReferenceLinkedOpenHashSet<NBTTagCompound> visible = new ReferenceLinkedOpenHashSet<>();
    /**
     * Drafts and ghosts, the rows that removeSessionRows may drop.
     */
    private final ReferenceLinkedOpenHashSet<NBTTagCompound> localRows = new ReferenceLinkedOpenHashSet<>();
    /**
     * Cached copy of visible; it is null whenever visible has changed since rows() last built it.
     */
    private List<NBTTagCompound> snapshot;
    private Change last = new Change(ObjectLists.emptyList(), ObjectLists.emptyList());
    private long revision;

    /**
     * With clearDrafts false only ghosts (inactive rows) go; with true every local row goes.
     * Active drafts are also taken out of active, where ghosts never were.
     */
    public Change removeSessionRows(boolean clearDrafts) {
        ObjectArrayList<NBTTagCompound> removed = new ObjectArrayList<>();
        for (ObjectListIterator<NBTTagCompound> iterator = localRows.iterator(); iterator.hasNext(); ) {
            NBTTagCompound row = iterator.next();
            if (clearDrafts || row.func_74767_n("inactive")) {
                removed.add(row);
                iterator.remove();
            }
        }
        for (NBTTagCompound row : removed) {
            visible.remove(row);
            if (row.func_74767_n("draft") && !row.func_74767_n("inactive")) {
                active.remove(row.func_74762_e("id"));
            }
        }
        // Every ghost is an inactive local row and was removed above, so the retired lists can be
        // dropped whole.
        retired.clear();
        // revision and snapshot change only when a row went, but lastChange is replaced every
        // time.
        if (!removed.isEmpty()) {
            snapshot = null;
            revision++;
        }
        last = new Change(removed, ObjectLists.emptyList());
        return last;
    }

    /**
     * A patch applies only when its id is active and its definition matches the row's. Each search
     * field is copied when the patch has it and removed when it does not. Rows are edited in place
     * without a revision bump, so visible, which holds the same references, shows the new fields
     * at once.
     */
    public List<NBTTagCompound> mergeSearch(List<NBTTagCompound> patches) {
        ObjectArrayList<NBTTagCompound> changed = new ObjectArrayList<>();
        ListIteration.forEach(patches, patch -> {
            NBTTagCompound row = active.get(patch.func_74762_e("id"));
            if (row == null
                    || !StarmapWire.sameReference(row.func_74775_l("definition"), patch)) {
                return;
            }
            for (String field : SEARCH_FIELDS) {
                if (patch.func_74764_b(field)) {
                    row.func_74782_a(field, patch.func_74781_a(field));
                } else {
                    row.func_82580_o(field);
                }
            }
            changed.add(row);
        });
        return changed;
    }

    public boolean contains(int id) {
        return active.containsKey(id);
    }

    NBTTagCompound activeRow(int id) {
        return active.get(id);
    }

    IntSet activeIds() {
        return active.keySet();
    }

    public long revision() {
        return revision;
    }

    public Change lastChange() {
        return last;
    }

    public List<NBTTagCompound> rows() {
        if (snapshot == null) {
            snapshot = ObjectLists.unmodifiable(new ObjectArrayList<>(visible));
        }
        return snapshot;
    }

    /**
     * Builds the change list that turns the active map into the given rows, leaving out rows that
     * are already equal. A full snapshot removes every active id that is absent; replacedBlocks
     * limits removals to those blocks.
     */
    List<NBTTagCompound> reconcile(List<NBTTagCompound> rows, boolean fullSnapshot, int[] replacedBlocks) {
        ObjectArrayList<NBTTagCompound> changes = new ObjectArrayList<>();
        IntOpenHashSet removed = fullSnapshot ? new IntOpenHashSet(active.keySet()) : null;
        if (!fullSnapshot && replacedBlocks != null) {
            removed = new IntOpenHashSet();
            for (int block : replacedBlocks) {
                // Each block covers 128 consecutive row ids.
                for (int index = 0; index < 128; index++) {
                    // Block 3 covers ids 384 to 511.
                    int id = block << 7 | index;
                    if (active.containsKey(id)) {
                        removed.add(id);
                    }
                }
            }
        }
        // A row in the new list leaves the removal set. It counts as changed only when it differs,
        // by NBT equality, from the active row of the same id.
        for (NBTTagCompound row : rows) {
            int id = row.func_74762_e("id");
            if (removed != null) {
                removed.remove(id);
            }
            if (!row.equals(active.get(id))) {
                changes.add(row);
            }
        }
        if (removed != null) {
            // What remains are active ids missing from the new rows. Each becomes a bare marker
            // with "replaced" set, which apply removes without leaving a ghost.
            for (int id : removed) {
                NBTTagCompound removal = new NBTTagCompound();
                removal.func_74768_a("id", id);
                removal.func_74757_a("replaced", true);
                changes.add(removal);
            }
        }
        return changes;
    }

    void apply(boolean fullSnapshot, List<NBTTagCompound> changes) {
        apply(fullSnapshot, changes, true);
    }

    /**
     * A full snapshot displaces every active row, and otherwise a change displaces the row with
     * its id. Displaced rows may come back as ghosts, while a "replaced" marker, or any change
     * when keepRetired is false, removes the old row for good.
     */
    void apply(boolean fullSnapshot, List<NBTTagCompound> changes, boolean keepRetired) {
        ObjectArrayList<NBTTagCompound> removed = new ObjectArrayList<>();
        ObjectArrayList<NBTTagCompound> added = new ObjectArrayList<>();
        ObjectArrayList<NBTTagCompound> displaced = new ObjectArrayList<>();
        if (fullSnapshot) {
            displaced.addAll(active.values());
            active.clear();
        } else {
            ListIteration.forEach(changes, row -> {
                NBTTagCompound old = active.remove(row.func_74762_e("id"));
                if (old == null) {
                    return;
                } else if (keepRetired && !row.func_74767_n("replaced")) {
                    displaced.add(old);
                } else {
                    visible.remove(old);
                    removed.add(old);
                }
            });
        }
        // Displaced rows are grouped by definition compound. Each incoming row of the same
        // definition consumes one, so a row that only changed its id or contents leaves no ghost.
        Object2ObjectOpenHashMap<NBTTagCompound, ObjectArrayList<NBTTagCompound>> leases = new Object2ObjectOpenHashMap<>();
        ListIteration.forEach(displaced, row -> {
            visible.remove(row);
            removed.add(row);
            leases.computeIfAbsent(row.func_74775_l("definition"), ignored -> new ObjectArrayList<>()).add(row);
        });
        // For example, a full snapshot displaces rows of definitions X and Y and brings one row of
        // X: the X lease is used up and Y is left over to become a ghost.
        ListIteration.forEach(changes, row -> {
            if (!row.func_74764_b("definition")) {
                return;
            }
            NBTTagCompound definition = row.func_74775_l("definition");
            ObjectArrayList<NBTTagCompound> replacedThisUpdate = leases.get(definition);
            if (replacedThisUpdate != null) {
                replacedThisUpdate.removeLast();
                if (replacedThisUpdate.isEmpty()) {
                    leases.remove(definition);
                }
            } else {
                // A definition with no lease in this update but with a waiting ghost has come
                // back, so one of its ghosts is taken down.
                ObjectArrayList<NBTTagCompound> stale = retired.get(definition);
                if (stale != null) {
                    NBTTagCompound ghost = stale.removeLast();
                    if (stale.isEmpty()) {
                        retired.remove(definition);
                    }
                    visible.remove(ghost);
                    removed.add(ghost);
                }
            }
            active.put(row.func_74762_e("id"), row);
            visible.add(row);
            added.add(row);
        });
        // Leases that no incoming row claimed become ghosts: copies of every key with "inactive"
        // set, shown and kept in retired until their definition returns or removeSessionRows drops
        // them.
        for (ObjectIterator<Object2ObjectMap.Entry<NBTTagCompound, ObjectArrayList<NBTTagCompound>>> iterator =
             Object2ObjectMaps.fastIterator(leases); iterator.hasNext(); ) {
            Object2ObjectMap.Entry<NBTTagCompound, ObjectArrayList<NBTTagCompound>> entry = iterator.next();
            ObjectArrayList<NBTTagCompound> ghosts = retired.computeIfAbsent(entry.getKey(), ignored -> new ObjectArrayList<>());
            ListIteration.forEach(entry.getValue(), row -> {
                NBTTagCompound ghost = new NBTTagCompound();
                for (String key : row.func_150296_c()) {
                    ghost.func_74782_a(key, row.func_74781_a(key));
                }
                ghost.func_74757_a("inactive", true);
                ghosts.add(ghost);
                visible.add(ghost);
                added.add(ghost);
            });
        }
        // A partial update that changed nothing leaves revision, snapshot and lastChange as they
        // were; a full snapshot always counts as a change.
        if (removed.isEmpty() && added.isEmpty() && !fullSnapshot) {
            return;
        }
        for (NBTTagCompound row : removed) {
            localRows.remove(row);
        }
        // Only drafts and ghosts are tracked as local rows.
        for (NBTTagCompound row : added) {
            if (row.func_74767_n("draft") || row.func_74767_n("inactive")) {
                localRows.add(row);
            }
        }
        last = new Change(removed, added);
        snapshot = null;
        revision++;
    }

    public record Change(List<NBTTagCompound> removed, List<NBTTagCompound> added) {
    }

    /**
     * Merges consecutive Change records into one net change. A single change is kept as given.
     * From the second one on, rows go into identity sets, where removing a row added earlier
     * cancels the addition and adding a row removed earlier cancels the removal, so a row added
     * and then removed ends up in neither list.
     */
    static final class PendingChanges {
        private Change first;
        private ReferenceLinkedOpenHashSet<NBTTagCompound> removed;
        private ReferenceLinkedOpenHashSet<NBTTagCompound> added;

        void add(Change change) {
            if (first == null) {
                first = change;
                return;
            }
            if (added == null) {
                removed = new ReferenceLinkedOpenHashSet<>(first.removed());
                added = new ReferenceLinkedOpenHashSet<>(first.added());
            }
            ListIteration.forEach(change.removed(), row -> {
                if (!added.remove(row)) {
                    removed.add(row);
                }
            });
            ListIteration.forEach(change.added(), row -> {
                if (!removed.remove(row)) {
                    added.add(row);
                }
            });
        }

        /**
         * Returns the net change, or null when nothing was added since the last drain, and starts
         * over empty.
         */
        Change drain() {
            Change result = added == null
                    ? first
                    : new Change(new ObjectArrayList<>(removed), new ObjectArrayList<>(added));
            first = null;
            removed = null;
            added = null;
            return result;
        }
    }
}
