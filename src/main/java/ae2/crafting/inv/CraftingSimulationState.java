/*
 * Simulates an inventory while a plan is computed. Keys live in three counters: network holds a
 * copy of the positive starting stock, produced holds what planned crafts inserted, and used
 * records what extraction took from network. extract always drains produced before network. A
 * primary-key index of every key ever seen serves fuzzy lookups, and craft counts and storage
 * bytes add up alongside. applyIndexedResult folds in the outcome of a planning path that worked
 * on its own arrays, going through extract and insert so the same rules apply.
 */
package ae2.crafting.inv;

import ae2.api.config.Actionable;
import ae2.api.crafting.IPatternDetails;
import ae2.api.stacks.AEKey;
import ae2.api.stacks.KeyCounter;

import com.google.common.math.LongMath;

import it.unimi.dsi.fastutil.objects.Object2LongLinkedOpenHashMap;
import it.unimi.dsi.fastutil.objects.Object2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.objects.ObjectArrayList;

import java.util.List;

/**
 * The planner's simulated inventory and plan accumulator. Extraction takes from what planned
 * crafts produced before touching the network's stock, and records what the network supplied as
 * used. Crafts per pattern and the job's storage bytes add up here.
 */
public class CraftingSimulationState implements ICraftingInventory {
    /**
     * Storage a job needs per distinct stack it holds, plus one byte per eight units of it.
     */
    private static final long BYTES_PER_STACK = 8;
    private static final long UNITS_PER_BYTE = 8;

    private final KeyCounter network = new KeyCounter();
    private final KeyCounter produced = new KeyCounter();
    private final KeyCounter used = KeyCounter.checked();
    /**
     * Every key seen, by primary key, for finding stand-ins without scanning the whole stock.
     */
    private final Object2ObjectOpenHashMap<Object, ObjectArrayList<AEKey>> groups = new Object2ObjectOpenHashMap<>();
    /**
     * A linked map keeps the order in which patterns were first added. It is not final because
     * prepareCraftingCapacity may replace it while it is empty.
     */
    private Object2LongLinkedOpenHashMap<IPatternDetails> crafting = new Object2LongLinkedOpenHashMap<>();
    /**
     * Saturates at Long.MAX_VALUE instead of wrapping.
     */
    private long bytes;

    /**
     * Starts from a copy of the network's stock, so planning never changes the caller's counter.
     */
    public CraftingSimulationState(KeyCounter networkStock) {
        for (var entry : networkStock) {
            // Entries of zero or less are skipped, so they are never indexed or counted as
            // available.
            if (entry.getLongValue() > 0) {
                this.network.add(entry.getKey(), entry.getLongValue());
                this.group(entry.getKey());
            }
        }
    }

    @Override
    public void insert(AEKey what, long amount, Actionable mode) {
        // Simulated inserts and amounts of zero or less change nothing.
        if (mode == Actionable.MODULATE && amount > 0) {
            this.produced.add(what, amount);
            this.group(what);
        }
    }

    private void group(AEKey key) {
        // There is one group per primary key, and the contains check keeps each key in it only
        // once.
        var group = this.groups.computeIfAbsent(key.getPrimaryKey(), primary -> new ObjectArrayList<>(1));
        if (!group.contains(key)) {
            group.add(key);
        }
    }

    @Override
    public long extract(AEKey what, long amount, Actionable mode) {
        // For example, asking for 10 with 4 produced and 20 in network takes 4 from produced and 6
        // from network, and only the 6 goes into used. SIMULATE computes the same split but
        // changes nothing.
        var fromProduced = Math.min(amount, this.produced.get(what));
        var fromNetwork = Math.min(amount - fromProduced, this.network.get(what));
        if (mode == Actionable.MODULATE) {
            if (fromProduced > 0) {
                this.produced.add(what, -fromProduced);
            }
            if (fromNetwork > 0) {
                this.network.add(what, -fromNetwork);
                this.used.add(what, fromNetwork);
            }
        }
        // The result is below amount when the two sources together fall short.
        return LongMath.saturatedAdd(fromProduced, fromNetwork);
    }

    @Override
    public Iterable<AEKey> findFuzzyTemplates(AEKey input) {
        // Groups keep every key ever seen, so keys with nothing left are filtered out; a primary
        // key with no group gives an empty list.
        var group = this.groups.get(input.getPrimaryKey());
        if (group == null) {
            return List.of();
        }
        var result = new ObjectArrayList<AEKey>(group.size());
        for (var key : group) {
            if (this.produced.get(key) > 0 || this.network.get(key) > 0) {
                result.add(key);
            }
        }
        return result;
    }

    /**
     * Sizes the craft map for the number of patterns an indexed attempt will run.
     */
    public void prepareCraftingCapacity(int activePatterns) {
        // The map is replaced only while it is empty, so recorded crafts are never dropped; its
        // capacity is at least 1.
        if (this.crafting.isEmpty()) {
            this.crafting = new Object2LongLinkedOpenHashMap<>(Math.max(activePatterns, 1));
        }
    }

    /**
     * Counts the storage for holding amountPerCraft of a key for each of times crafts.
     */
    public void addStackBytes(AEKey key, long amountPerCraft, long times) {
        // For example, 3 per craft for 5 crafts is 15 units, which rounds up to 2 bytes; adding 8
        // for the stack gives 10.
        var total = LongMath.saturatedMultiply(amountPerCraft, times);
        this.addBytes(LongMath.saturatedAdd(BYTES_PER_STACK, (total + UNITS_PER_BYTE - 1) / UNITS_PER_BYTE));
    }

    public void addCrafting(IPatternDetails pattern, long times) {
        if (times > 0) {
            // Repeated patterns accumulate. Counts of 0 or less are ignored, so no pattern gets a
            // zero entry, and addExact throws on overflow.
            this.crafting.put(pattern, Math.addExact(this.crafting.getLong(pattern), times));
        }
    }

    public void addBytes(long bytes) {
        this.bytes = LongMath.saturatedAdd(this.bytes, bytes);
    }

    /**
     * Takes the outcome of an indexed attempt that worked on its own arrays: of the initial
     * amount, required was drawn from the start at most, and held is left at the end. The drawn
     * part is used (from produced stock first, as extract would), and anything held beyond the
     * untouched rest of the start was produced.
     */
    public void applyIndexedResult(AEKey key, long initial, long held, long required) {
        // For example, with initial 10, required 4 and held 9, 4 is extracted and 6 of the start
        // is left untouched, so 3 were produced and are inserted. Nothing is inserted when held is
        // at most initial minus required.
        if (required > 0) {
            this.extract(key, required, Actionable.MODULATE);
        }
        var leftOfStart = initial - required;
        if (held > leftOfStart) {
            this.insert(key, held - leftOfStart, Actionable.MODULATE);
        }
    }

    /**
     * What the network supplied so far.
     */
    public KeyCounter usedItems() {
        // Returns the live counter, so later extractions show up in it.
        return this.used;
    }

    /**
     * Crafts per pattern, in the order the patterns were first planned.
     */
    public Object2LongLinkedOpenHashMap<IPatternDetails> crafting() {
        // Returns the live map, so later addCrafting calls show up in it.
        return this.crafting;
    }

    public long bytes() {
        return this.bytes;
    }
}
