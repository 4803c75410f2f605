/*
 * Summarises how running crafting patterns changes key amounts, as sparse arrays sorted by Index
 * id. For each key they hold the net change, the most that must be present beforehand to never go
 * negative, and the highest rise above the starting amount. Flows compose sequentially: appending
 * a second flow r times shifts its requirement and rise by the first flow's net change.
 * Repetitions are accounted for in closed form rather than by looping. Builder performs the same
 * composition in place over dense arrays indexed by key id. All instances working together must
 * share one Index so ids agree.
 */
package ae2.crafting;

import ae2.api.stacks.AEKey;
import ae2.api.stacks.AEKey2LongMap;
import ae2.api.stacks.KeyAmounts;
import ae2.api.stacks.KeyCounter;

import it.unimi.dsi.fastutil.ints.IntArrayList;
import it.unimi.dsi.fastutil.ints.IntArrays;
import it.unimi.dsi.fastutil.objects.Object2IntOpenHashMap;
import it.unimi.dsi.fastutil.objects.ObjectArrayList;

import java.util.Arrays;

final class CraftingFlow {
    /**
     * Flow with no keys; arrays are shared and must not be written.
     */
    static final CraftingFlow EMPTY = new CraftingFlow(new int[0], new long[0], new long[0],
            new long[0]);
    /**
     * Sorted ascending Index ids; the other arrays are parallel to it.
     */
    final int[] keys;
    final long[] delta;
    /**
     * Amount that must be available at the start; never negative.
     */
    final long[] peak;
    /**
     * Highest increase above the start reached at any point; never negative.
     */
    final long[] rise;

    private CraftingFlow(int[] keys, long[] delta, long[] peak, long[] rise) {
        this.keys = keys;
        this.delta = delta;
        this.peak = peak;
        this.rise = rise;
    }

    /**
     * Single-step flow: rise is the positive part of delta. Keys present only in peak are not
     * included.
     */
    static CraftingFlow of(Index index, AEKey2LongMap delta, KeyCounter peak) {
        var ids = new IntArrayList(delta.size());
        delta.forEachEntry((key, ignoredAmount) -> ids.add(index.id(key)));
        int size = ids.size();
        var keys = ids.toIntArray();
        IntArrays.quickSort(keys);
        var deltas = new long[size];
        var peaks = new long[size];
        var rises = new long[size];
        Object[] values = index.keys.elements();
        for (int i = 0; i < size; i++) {
            var key = (AEKey) values[keys[i]];
            deltas[i] = delta.getLong(key);
            peaks[i] = Math.max(0, peak.get(key));
            rises[i] = Math.max(0, deltas[i]);
        }
        return new CraftingFlow(keys, deltas, peaks, rises);
    }

    /**
     * Returns first followed by second repeated repetitions times. Trivial cases return an
     * existing instance instead of merging.
     */
    static CraftingFlow append(Index index, CraftingFlow first, CraftingFlow second, long repetitions) {
        if (repetitions <= 0)
            throw new IllegalArgumentException("Non-positive flow repetition");
        if (second.keys.length == 0)
            return first;
        if (first.keys.length == 0 && repetitions == 1)
            return second;
        int firstIndex = 0;
        int secondIndex = 0;
        int size = 0;
        // First pass only counts the union of the two sorted key lists, so the result arrays can
        // be sized exactly.
        while (firstIndex < first.keys.length || secondIndex < second.keys.length) {
            if (secondIndex == second.keys.length
                    || firstIndex < first.keys.length && first.keys[firstIndex] < second.keys[secondIndex])
                firstIndex++;
            else if (firstIndex == first.keys.length
                    || second.keys[secondIndex] < first.keys[firstIndex])
                secondIndex++;
            else {
                firstIndex++;
                secondIndex++;
            }
            size++;
        }
        var keys = new int[size];
        var delta = new long[size];
        var peak = new long[size];
        var rise = new long[size];
        Object[] values = index.keys.elements();
        firstIndex = 0;
        secondIndex = 0;
        int target = 0;
        // Second pass walks the union in ascending key order. The peak reads post-increment their
        // index, so they must stay after the matching delta and rise reads.
        while (target < size) {
            int key = secondIndex == second.keys.length ? first.keys[firstIndex]
                    : firstIndex == first.keys.length
                    ? second.keys[secondIndex]
                    : Math.min(first.keys[firstIndex], second.keys[secondIndex]);
            var what = (AEKey) values[key];
            long firstDelta =
                    firstIndex < first.keys.length && first.keys[firstIndex] == key ? first.delta[firstIndex] : 0;
            long firstRise =
                    firstIndex < first.keys.length && first.keys[firstIndex] == key ? first.rise[firstIndex] : 0;
            long firstPeak =
                    firstIndex < first.keys.length && first.keys[firstIndex] == key ? first.peak[firstIndex++] : 0;
            long secondDelta = secondIndex < second.keys.length && second.keys[secondIndex] == key
                    ? second.delta[secondIndex]
                    : 0;
            long secondRise = secondIndex < second.keys.length && second.keys[secondIndex] == key
                    ? second.rise[secondIndex]
                    : 0;
            long secondPeak = secondIndex < second.keys.length && second.keys[secondIndex] == key
                    ? second.peak[secondIndex++]
                    : 0;
            // Repeating a step that loses amount raises its requirement by that loss for each
            // extra repetition. Example: delta −2, peak 2, 3 repetitions gives peak 2 + 2·2 = 6.
            long loss = secondDelta < 0 ? KeyAmounts.subtract(what, 0, secondDelta) : 0;
            secondPeak = KeyAmounts.add(what, secondPeak,
                    KeyAmounts.multiply(what, loss, repetitions - 1));
            keys[target] = key;
            // Amount the second part needs at the start is reduced by what the first part already
            // added, or raised by what it removed.
            peak[target] = Math.max(firstPeak, KeyAmounts.subtract(what, secondPeak, firstDelta));
            delta[target] = KeyAmounts.add(what, firstDelta,
                    KeyAmounts.multiply(what, secondDelta, repetitions));
            // Repeating a gain peaks on the last repetition. Example: delta 1, rise 1, 3
            // repetitions gives rise 1 + 1·2 = 3, then shifted by firstDelta.
            long gain = secondDelta > 0 ? KeyAmounts.multiply(what, secondDelta, repetitions - 1) : 0;
            rise[target] = Math.max(firstRise, KeyAmounts.add(what, firstDelta,
                    KeyAmounts.add(what, secondRise, gain)));
            target++;
        }
        return new CraftingFlow(keys, delta, peak, rise);
    }

    /**
     * Assigns dense ids to keys in first-seen order; keys.get(id) maps back. Ids are never
     * removed.
     */
    static final class Index {
        final ObjectArrayList<AEKey> keys = new ObjectArrayList<>();
        private final Object2IntOpenHashMap<AEKey> ids = new Object2IntOpenHashMap<>();

        Index() {
            ids.defaultReturnValue(-1);
        }

        int id(AEKey key) {
            int id = ids.getInt(key);
            if (id < 0) {
                id = keys.size();
                ids.put(key, id);
                keys.add(key);
            }
            return id;
        }
    }

    /**
     * Mutable accumulator with the same composition rules as append, stored in arrays indexed
     * directly by key id.
     */
    static final class Builder {
        private final Index index;
        long[] delta = new long[0];
        long[] peak = new long[0];
        long[] rise = new long[0];
        /**
         * stamps marks which ids hold values for the current epoch, and touched lists those ids in
         * first-touch order. This lets clear run in constant time.
         */
        private int[] stamps = new int[0];
        private int[] touched = new int[0];
        private int epoch = 1;
        private int size;

        Builder(Index index) {
            this.index = index;
        }

        void clear() {
            size = 0;
            // On int wraparound the stamps are zeroed, so old marks cannot collide with a reused
            // epoch.
            if (++epoch == 0) {
                Arrays.fill(stamps, 0);
                epoch = 1;
            }
        }

        private void ensureCapacity() {
            int capacity = index.keys.size();
            if (capacity <= delta.length)
                return;
            // Grows to at least the current Index size, doubling with a floor of 16. Ids added to
            // the Index after the last append are covered on the next append.
            int newCapacity = Math.max(capacity, Math.max(16, delta.length * 2));
            delta = Arrays.copyOf(delta, newCapacity);
            peak = Arrays.copyOf(peak, newCapacity);
            rise = Arrays.copyOf(rise, newCapacity);
            stamps = Arrays.copyOf(stamps, newCapacity);
            touched = Arrays.copyOf(touched, newCapacity);
        }

        /**
         * A key first touched in this epoch starts from zero. peak and rise must be computed from
         * the old delta before delta is advanced.
         */
        private void append(int key, long secondDelta, long secondPeak, long secondRise, long repetitions,
                            Object[] values) {
            if (stamps[key] != epoch) {
                stamps[key] = epoch;
                touched[size++] = key;
                delta[key] = peak[key] = rise[key] = 0;
            }
            var what = (AEKey) values[key];
            long loss = secondDelta < 0
                    ? KeyAmounts.subtract(what, 0, secondDelta)
                    : 0L;
            secondPeak = KeyAmounts.add(what, secondPeak,
                    KeyAmounts.multiply(what, loss, repetitions - 1));
            peak[key] = Math.max(peak[key], KeyAmounts.subtract(what, secondPeak, delta[key]));
            long gain = secondDelta > 0 ? KeyAmounts.multiply(what, secondDelta, repetitions - 1) : 0L;
            rise[key] = Math.max(rise[key], KeyAmounts.add(what, delta[key],
                    KeyAmounts.add(what, secondRise, gain)));
            delta[key] = KeyAmounts.add(what, delta[key],
                    KeyAmounts.multiply(what, secondDelta, repetitions));
        }

        void append(CraftingFlow flow, long repetitions) {
            if (repetitions <= 0)
                throw new IllegalArgumentException("Non-positive flow repetition");
            ensureCapacity();
            Object[] values = index.keys.elements();
            for (int i = 0; i < flow.keys.length; i++) {
                append(flow.keys[i], flow.delta[i], flow.peak[i], flow.rise[i], repetitions, values);
            }
        }

        /**
         * Self-composition is rejected because the in-place updates would alter the values still
         * being read.
         */
        void append(Builder flow, long repetitions) {
            if (repetitions <= 0 || flow == this)
                throw new IllegalArgumentException("Invalid flow composition");
            ensureCapacity();
            Object[] values = index.keys.elements();
            for (int i = 0; i < flow.size; i++) {
                int key = flow.touched[i];
                append(key, flow.delta[key], flow.peak[key], flow.rise[key], repetitions, values);
            }
        }

        /**
         * Copies the touched entries into an immutable flow sorted by id; the builder can be
         * cleared and reused afterwards.
         */
        CraftingFlow freeze() {
            var keys = Arrays.copyOf(touched, size);
            IntArrays.quickSort(keys);
            var deltas = new long[size];
            var peaks = new long[size];
            var rises = new long[size];
            for (int i = 0; i < size; i++) {
                int key = keys[i];
                deltas[i] = delta[key];
                peaks[i] = peak[key];
                rises[i] = rise[key];
            }
            return new CraftingFlow(keys, deltas, peaks, rises);
        }
    }
}
