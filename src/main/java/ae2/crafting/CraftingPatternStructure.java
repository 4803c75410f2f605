/*
 * Captures a fixed summary of a pattern whose inputs each have one positive candidate, so crafting
 * code can reuse per-key input totals, outputs and net change without re-reading the pattern.
 * capture validates the pattern and the constructor derives the totals. matches later re-reads the
 * pattern to confirm the snapshot still holds. Cache keeps summaries keyed by pattern identity in
 * access order, recaptures stale ones, and evicts the least recently used under entry-count and
 * slot-weight limits.
 */
package ae2.crafting;

import ae2.api.crafting.IAssemblerPattern;
import ae2.api.crafting.IPatternDetails;
import ae2.api.stacks.AEKey;
import ae2.api.stacks.AEKey2LongMap;
import ae2.api.stacks.GenericStack;
import ae2.api.stacks.KeyAmounts;
import ae2.api.stacks.KeyCounter;
import ae2.helpers.patternprovider.PseudoPatternDetails;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;
import it.unimi.dsi.fastutil.objects.Reference2ObjectLinkedOpenHashMap;

import java.math.BigInteger;
import java.util.Iterator;
import java.util.List;
import java.util.RandomAccess;

import org.jetbrains.annotations.Nullable;

/**
 * Static summary of a pattern's single-choice inputs and outputs, derived through public {@link IPatternDetails} methods.
 */
public final class CraftingPatternStructure {

    static final Object CACHE_KEY = new Object();

    private final IPatternDetails pattern;
    /**
     * The candidate and multiplier of each slot, together with the outputs, are kept in order so
     * that matches can detect later changes to the pattern.
     */
    private final GenericStack[] slots;
    private final long[] multipliers;
    private final GenericStack[] outputs;
    /**
     * Per-key input totals (candidate amount times multiplier), per-key output totals, and the net
     * of outputs minus inputs.
     */
    final KeyCounter inputs = KeyCounter.checked();
    final KeyCounter produced = KeyCounter.checked();
    final AEKey2LongMap delta = new AEKey2LongMap.CheckedOpenHashMap();
    /**
     * True when the total output amount does not exceed the total input amount, with amounts of
     * different keys counted alike.
     */
    final boolean nonGrowing;
    /**
     * Cache weight: slots plus outputs plus distinct input keys plus distinct output keys; 2
     * slots, 1 output, 2 input keys and 1 output key give 6.
     */
    final int retainedSlots;

    private CraftingPatternStructure(IPatternDetails pattern, GenericStack[] slots, long[] multipliers,
            GenericStack[] outputs) {
        this.pattern = pattern;
        this.slots = slots;
        this.multipliers = multipliers;
        this.outputs = outputs;
        // Totals are kept as BigInteger so that summing many long amounts for nonGrowing cannot
        // overflow.
        BigInteger in = BigInteger.ZERO;
        BigInteger out = BigInteger.ZERO;
        for (int i = 0; i < slots.length; i++) {
            var input = slots[i];
            var amount = KeyAmounts.multiply(input.what(), input.amount(), multipliers[i]);
            inputs.add(input.what(), amount);
            delta.addTo(input.what(), -amount);
            in = in.add(BigInteger.valueOf(amount));
        }
        for (var output : outputs) {
            produced.add(output.what(), output.amount());
            delta.addTo(output.what(), output.amount());
            out = out.add(BigInteger.valueOf(output.amount()));
        }
        nonGrowing = out.compareTo(in) <= 0;
        retainedSlots = slots.length + outputs.length + inputs.size() + produced.size();
    }

    @Nullable
    static CraftingPatternStructure capture(IPatternDetails pattern) {
        if (!pattern.supportsStaticExecution()
                || pattern instanceof IAssemblerPattern || PseudoPatternDetails.isPseudo(pattern)) {
            return null;
        }
        var raw = pattern.getInputs();
        var slots = new GenericStack[raw.length];
        var multipliers = new long[raw.length];
        for (int i = 0; i < raw.length; i++) {
            var candidates = raw[i].possibleInputs();
            // Only a single positive candidate without a remaining key can be summarized.
            if (candidates.length != 1 || candidates[0].amount() <= 0 || raw[i].getMultiplier() <= 0
                    || raw[i].getRemainingKey(candidates[0].what()) != null) {
                return null;
            }
            slots[i] = candidates[0];
            multipliers[i] = raw[i].getMultiplier();
        }
        var outputs = pattern.getOutputs().toArray(GenericStack[]::new);
        for (var output : outputs) {
            if (output.amount() <= 0) {
                return null;
            }
        }
        return new CraftingPatternStructure(pattern, slots, multipliers, outputs);
    }

    /**
     * Re-reads the pattern and returns true only if it still supports static execution and every
     * input slot and output, in order, equals the snapshot; any difference means the cached
     * summary is stale.
     */
    boolean matches() {
        if (!pattern.supportsStaticExecution()) {
            return false;
        }
        var current = pattern.getInputs();
        if (current.length != slots.length) {
            return false;
        }
        for (int i = 0; i < current.length; i++) {
            var candidates = current[i].possibleInputs();
            if (candidates.length != 1 || !slots[i].equals(candidates[0])
                    || multipliers[i] != current[i].getMultiplier()
                    || current[i].getRemainingKey(candidates[0].what()) != null) {
                return false;
            }
        }
        var currentOutputs = pattern.getOutputs();
        if (currentOutputs.size() != outputs.length) {
            return false;
        }
        // Three comparison paths are used: the backing array of an ObjectArrayList, indexed access
        // for random-access lists, and otherwise an iterator. Sizes were checked as equal above,
        // so each loop stays in bounds.
        if (currentOutputs instanceof ObjectArrayList<?> list) {
            var values = list.elements();
            for (int i = 0; i < outputs.length; i++) {
                if (!outputs[i].equals(values[i])) {
                    return false;
                }
            }
        } else if (currentOutputs instanceof RandomAccess) {
            for (int i = 0; i < outputs.length; i++) {
                if (!outputs[i].equals(currentOutputs.get(i))) {
                    return false;
                }
            }
        } else {
            var iterator = currentOutputs.iterator();
            for (var output : outputs) {
                if (!output.equals(iterator.next())) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * True when at least one slot takes the key.
     */
    boolean consumes(AEKey key) {
        return inputs.get(key) > 0;
    }

    /** LRU cache bounded by entry count and retained slots. */
    static final class Cache {
        private static final int MAX_ENTRIES = 4096;
        private static final int MAX_SLOTS = 131_072;

        /**
         * A linked map keyed by reference: each hit moves to the end, so the first entry is the
         * least recently used.
         */
        private final Reference2ObjectLinkedOpenHashMap<IPatternDetails, CraftingPatternStructure> entries = new Reference2ObjectLinkedOpenHashMap<>();
        /**
         * Sum of retainedSlots over all cached entries.
         */
        private int slots;

        /**
         * Returns the cached summary if it still matches and recaptures otherwise; null means the
         * pattern cannot be summarized.
         */
        @Nullable
        synchronized CraftingPatternStructure get(IPatternDetails pattern) {
            var result = entries.getAndMoveToLast(pattern);
            if (result != null && result.matches()) {
                return result;
            }
            // A stale entry is dropped and its weight released before the recapture.
            if (result != null) {
                entries.remove(pattern);
                slots -= result.retainedSlots;
            }
            result = capture(pattern);
            // Patterns that cannot be captured, and summaries heavier than the whole slot budget,
            // are returned without being cached.
            if (result == null || result.retainedSlots > MAX_SLOTS) {
                return result;
            }
            // Evicts the oldest entries until both limits leave room; the size check ends the loop
            // once the cache is empty.
            while (entries.size() > 0
                    && (entries.size() >= MAX_ENTRIES || slots + result.retainedSlots > MAX_SLOTS)) {
                slots -= entries.removeFirst().retainedSlots;
            }
            entries.put(pattern, result);
            slots += result.retainedSlots;
            return result;
        }
    }
}
