/*
 * Shrinks a finished crafting plan by cancelling crafts whose outputs would be left over. optimize
 * first builds each pattern's net item change per craft and a surplus ledger of what would remain
 * after every planned craft. It then greedily removes crafts over several rounds, never letting
 * reserve targets or the final output drop below a floor. tryRemoval applies a removal set by
 * trimming the dispatch order with removeLast and removeSteps, replaying it, and recomputing used
 * and missing items. When the combined removal fails, single-pattern removals are tried, and any
 * failure returns the plan it was given.
 */
package ae2.crafting;

import ae2.api.crafting.IAssemblerPattern;
import ae2.api.crafting.IPatternDetails;
import ae2.api.stacks.AEKey;
import ae2.api.stacks.AEKey2LongMap;
import ae2.api.stacks.GenericStack;
import ae2.api.stacks.KeyCounter;
import ae2.helpers.patternprovider.PseudoPatternDetails;
import ae2.util.CollectionLoops;

import it.unimi.dsi.fastutil.objects.Object2LongLinkedOpenHashMap;
import it.unimi.dsi.fastutil.objects.Object2LongMap;
import it.unimi.dsi.fastutil.objects.Object2LongMaps;
import it.unimi.dsi.fastutil.objects.Object2LongOpenHashMap;
import it.unimi.dsi.fastutil.objects.Object2ObjectMap;
import it.unimi.dsi.fastutil.objects.Object2ObjectMaps;
import it.unimi.dsi.fastutil.objects.Object2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.objects.ObjectArrayList;
import it.unimi.dsi.fastutil.objects.ObjectIterator;

import java.math.BigInteger;
import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.Nullable;

final class CraftingPlanPruner {

    /**
     * Caps the greedy passes; one pass can free surplus that lets another pattern be trimmed in
     * the next pass.
     */
    private static final int MAX_ROUNDS = 16;
    /**
     * Caps how many distinct patterns can be trimmed; patterns already in the removal map may
     * still grow.
     */
    private static final int MAX_CHANGED_PATTERNS = 128;
    /**
     * The trial counter starts at 1 and stops once it reaches this value, so at most 7
     * single-pattern attempts are made.
     */
    private static final int MAX_TRIALS = 8;

    static CraftingPlan optimize(CraftingPlan base, CraftingCalculation calculation) throws InterruptedException {
        // The pruner reasons only about item totals, so plans with nothing dispatched or with
        // input or remainder allocations are returned untouched.
        if (base.dispatchOrder().isEmpty() || !base.inputAllocations().isEmpty() || !base.remainderAllocations().isEmpty()) {
            return base;
        }

        // Starts as everything entering the plan from storage, as missing or as emitted; adding
        // each pattern's net change times its craft count then leaves what would remain at the
        // end.
        Object2ObjectOpenHashMap<AEKey, BigInteger> surplus = new Object2ObjectOpenHashMap<>();
        Object2ObjectOpenHashMap<IPatternDetails, Object2ObjectMap<AEKey, BigInteger>> perCraft = new Object2ObjectOpenHashMap<>();
        for (var counter : List.of(base.usedItems(), base.missingItems(), base.emittedItems())) {
            counter.forEach((key, amount) -> surplus.merge(key, BigInteger.valueOf(amount), BigInteger::add));
        }

        // Net change per single craft of each pattern, and the smallest extraction unit per input key
        AEKey2LongMap units = new AEKey2LongMap.OpenHashMap();
        var patternTimes = Object2LongMaps.fastIterator(base.patternTimes());
        while (patternTimes.hasNext()) {
            var entry = patternTimes.next();
            var pattern = entry.getKey();
            // Assembler and pseudo patterns, and inputs with more than one possible ingredient,
            // abort pruning because the per-craft change needs one fixed key per input.
            if (pattern instanceof IAssemblerPattern || PseudoPatternDetails.isPseudo(pattern)) {
                return base;
            }

            var delta = new Object2ObjectOpenHashMap<AEKey, BigInteger>();
            for (var input : pattern.getInputs()) {
                var possibleInputs = input.possibleInputs();
                if (possibleInputs.length != 1) {
                    return base;
                }
                var possible = possibleInputs[0];
                // Per-craft consumption is amount times multiplier, e.g. amount 2 and multiplier 3
                // give -6 for that key.
                var consumed = BigInteger.valueOf(possible.amount())
                        .multiply(BigInteger.valueOf(input.getMultiplier()));
                delta.merge(possible.what(), consumed.negate(), BigInteger::add);
                // A stored 0 means the key has not been seen yet; otherwise the unit becomes the
                // gcd of all slot amounts, e.g. 4 and 6 give 2.
                long previous = units.getLong(possible.what());
                units.put(possible.what(), previous == 0 ? possible.amount() : gcd(previous, possible.amount()));

                var remaining = input.getRemainingKey(possible.what());
                if (remaining != null) {
                    // A key left behind by an input adds one unit per multiplier back into the
                    // craft's net change.
                    delta.merge(remaining, BigInteger.valueOf(input.getMultiplier()), BigInteger::add);
                }
            }
            for (var output : pattern.getOutputs()) {
                delta.merge(output.what(), BigInteger.valueOf(output.amount()), BigInteger::add);
            }
            perCraft.put(pattern, delta);

            var deltaEntries = Object2ObjectMaps.fastIterator(delta);
            while (deltaEntries.hasNext()) {
                var next = deltaEntries.next();
                // Applies the craft's net change scaled by its planned craft count to the ledger.
                surplus.merge(next.getKey(), next.getValue().multiply(BigInteger.valueOf(entry.getLongValue())),
                        BigInteger::add);
            }
        }

        // Amounts that must remain after pruning
        Object2ObjectOpenHashMap<AEKey, BigInteger> floor = new Object2ObjectOpenHashMap<>();
        base.recursiveReserveTargets().forEach((key, amount) -> floor.put(key, BigInteger.valueOf(amount)));
        // The final output's floor is the larger of its reserve target and the requested amount.
        floor.merge(base.finalOutput().what(), BigInteger.valueOf(base.finalOutput().amount()), BigInteger::max);

        // Insertion order is kept so the single-pattern fallback tries patterns in the order they
        // were first trimmed.
        Object2LongLinkedOpenHashMap<IPatternDetails> removals = new Object2LongLinkedOpenHashMap<>();
        for (int round = 0; round < MAX_ROUNDS; round++) {
            boolean changed = false;
            var times = Object2LongMaps.fastIterator(base.patternTimes());
            while (times.hasNext()) {
                var entry = times.next();
                // Can throw InterruptedException, which propagates out of optimize.
                calculation.handlePausing();
                var pattern = entry.getKey();
                // Patterns producing the requested item are never trimmed.
                if (CollectionLoops.anyMatch(pattern.getOutputs(),
                        output -> output.what().equals(base.finalOutput().what()))) {
                    continue;
                }
                // Once the cap is reached, only patterns already being trimmed are considered.
                if (!removals.containsKey(pattern) && removals.size() >= MAX_CHANGED_PATTERNS) {
                    continue;
                }

                // Limit removable crafts by the spare amount of every positive output
                long maximum = entry.getLongValue() - removals.getLong(pattern);
                var delta = Object2ObjectMaps.fastIterator(perCraft.get(pattern));
                while (delta.hasNext()) {
                    var next = delta.next();
                    // Consumed keys do not limit removal, since cancelling a craft only raises
                    // their surplus.
                    if (next.getValue().signum() <= 0) {
                        continue;
                    }
                    // Removable crafts are the spare amount above the floor divided by the
                    // per-craft gain, e.g. surplus 10, floor 3 and 2 produced per craft allow 3;
                    // taking the minimum with a long keeps the result in long range.
                    var available = surplus.getOrDefault(next.getKey(), BigInteger.ZERO)
                            .subtract(floor.getOrDefault(next.getKey(), BigInteger.ZERO))
                            .max(BigInteger.ZERO);
                    maximum = available.divide(next.getValue()).min(BigInteger.valueOf(maximum)).longValueExact();
                    if (maximum <= 0) {
                        break;
                    }
                }
                if (maximum <= 0) {
                    continue;
                }

                // Amounts accumulate across rounds for the same pattern.
                removals.addTo(pattern, maximum);
                var repeated = BigInteger.valueOf(maximum);
                var removedDelta = Object2ObjectMaps.fastIterator(perCraft.get(pattern));
                while (removedDelta.hasNext()) {
                    var next = removedDelta.next();
                    // Subtracting the scaled net change lowers the pattern's outputs and raises
                    // its inputs, which may let other patterns be trimmed next round.
                    surplus.merge(next.getKey(), next.getValue().multiply(repeated).negate(), BigInteger::add);
                }
                changed = true;
            }
            if (!changed) {
                break;
            }
        }
        if (removals.isEmpty()) {
            return base;
        }

        // All accumulated removals are tried together first.
        var removed = tryRemoval(base, removals, units, floor, calculation);
        if (removed != null) {
            return removed;
        }

        // Fall back to removing a single pattern at a time
        int trials = 1;
        var singles = Object2LongMaps.fastIterator(removals);
        while (singles.hasNext()) {
            var entry = singles.next();
            if (trials++ >= MAX_TRIALS) {
                break;
            }
            var one = new Object2LongOpenHashMap<IPatternDetails>();
            one.put(entry.getKey(), entry.getLongValue());
            removed = tryRemoval(base, one, units, floor, calculation);
            if (removed != null) {
                return removed;
            }
        }
        return base;
    }

    @Nullable
    private static CraftingPlan tryRemoval(
            CraftingPlan base,
            Object2LongMap<IPatternDetails> removals,
            AEKey2LongMap units,
            Object2ObjectMap<AEKey, BigInteger> floor,
            CraftingCalculation calculation)
            throws InterruptedException {
        // Copies the craft counts and subtracts the removals, then drops patterns left at zero
        // crafts.
        var times = new Object2LongOpenHashMap<>(base.patternTimes());
        var order = base.dispatchOrder();
        var removalEntries = Object2LongMaps.fastIterator(removals);
        while (removalEntries.hasNext()) {
            var entry = removalEntries.next();
            times.addTo(entry.getKey(), -entry.getLongValue());
            order = removeLast(order, entry.getKey(), entry.getLongValue());
        }
        var timeEntries = Object2LongMaps.fastIterator(times);
        while (timeEntries.hasNext()) {
            if (timeEntries.next().getLongValue() == 0) {
                timeEntries.remove();
            }
        }

        // The candidate keeps the original item totals so the replay can check the trimmed order
        // on its own.
        var candidate = base.withContents(base.usedItems(), base.emittedItems(), base.missingItems(), times, calculation);
        candidate.recordDispatchOrder(order);
        var analysis = CraftingOrderReplay.analyze(candidate, order, calculation);
        // A null analysis means the trimmed order could not be replayed, so this removal set is
        // rejected.
        if (analysis == null) {
            return null;
        }

        var required = new Object2ObjectOpenHashMap<AEKey, BigInteger>();
        analysis.required().forEach((key, amount) -> required.put(key, BigInteger.valueOf(amount)));
        var floorEntries = Object2ObjectMaps.fastIterator(floor);
        while (floorEntries.hasNext()) {
            var entry = floorEntries.next();
            // Each floor key needs at least its floor minus what the trimmed crafts produce on
            // net, never below zero.
            required.merge(entry.getKey(),
                    entry.getValue().subtract(analysis.delta().getOrDefault(entry.getKey(), BigInteger.ZERO))
                            .max(BigInteger.ZERO),
                    BigInteger::max);
        }

        var used = KeyCounter.checked();
        var missing = KeyCounter.checked();
        var requiredEntries = Object2ObjectMaps.fastIterator(required);
        while (requiredEntries.hasNext()) {
            var entry = requiredEntries.next();
            var key = entry.getKey();
            // Round the requirement up to a whole multiple of the extraction unit
            var unit = BigInteger.valueOf(Math.max(1L, units.getLong(key)));
            // Rounds up with ceiling division, e.g. a requirement of 5 with unit 2 becomes 6.
            var whole = entry.getValue().add(unit.subtract(BigInteger.ONE)).divide(unit).multiply(unit);
            var available = BigInteger.valueOf(base.usedItems().get(key))
                    .add(BigInteger.valueOf(base.missingItems().get(key)))
                    .add(BigInteger.valueOf(base.emittedItems().get(key)));
            // A pruned plan may not need more of a key than the original plan brought in from all
            // three sources.
            if (whole.compareTo(available) > 0) {
                return null;
            }
            // Emitted amounts are covered first; the rest stays as used up to the original used
            // amount and overflows into missing, e.g. whole 10, emitted 3, used 5 give 5 used and
            // 2 missing.
            long extraction = whole.subtract(BigInteger.valueOf(base.emittedItems().get(key))).max(BigInteger.ZERO)
                    .longValueExact();
            long kept = Math.min(extraction, base.usedItems().get(key));
            if (kept > 0) {
                used.add(key, kept);
            }
            if (extraction > kept) {
                missing.add(key, extraction - kept);
            }
        }

        var result = base.withContents(used, base.emittedItems(), missing, times, calculation);
        result.recordDispatchOrder(order);
        // Stores the replay's own requirement, not the rounded or floor-raised one.
        result.recordRequiredItems(analysis.required());
        return result;
    }

    /**
     * Removes the given number of crafts of a pattern, starting from the end of the dispatch order.
     */
    private static List<CraftingDispatchOrder.Batch> removeLast(
            List<CraftingDispatchOrder.Batch> batches,
            IPatternDetails pattern,
            long amount) {
        // Batches are scanned from last to first and the result is reversed at the end. A batch
        // containing the pattern is split into untouched repetitions, at most one partly trimmed
        // repetition, and repetitions with all of the pattern's steps removed, in that order. For
        // example, 4 crafts per repetition, 5 repetitions and 10 to remove give 2 kept, 1 with 2
        // crafts removed, and 2 stripped.
        var result = new ObjectArrayList<CraftingDispatchOrder.Batch>();
        for (int i = batches.size() - 1; i >= 0; i--) {
            var batch = batches.get(i);
            long perIteration = 0;
            for (var step : batch.steps()) {
                if (step.pattern().equals(pattern)) {
                    perIteration = Math.addExact(perIteration, step.crafts());
                }
            }
            // Batches without the pattern, or any batch reached after the amount is used up, are
            // copied unchanged.
            if (amount == 0 || perIteration == 0) {
                result.add(batch);
                continue;
            }

            long requested = Math.min(amount, Math.multiplyExact(perIteration, batch.repetitions()));
            long whole = requested / perIteration;
            long remainder = requested % perIteration;
            long kept = batch.repetitions() - whole - (remainder == 0 ? 0 : 1);
            if (whole > 0) {
                var steps = removeSteps(batch.steps(), pattern, perIteration);
                // A repetition left with no steps after stripping is dropped entirely.
                if (!steps.isEmpty()) {
                    result.add(new CraftingDispatchOrder.Batch(steps, whole, true));
                }
            }
            if (remainder > 0) {
                result.add(new CraftingDispatchOrder.Batch(removeSteps(batch.steps(), pattern, remainder), 1, true));
            }
            if (kept > 0) {
                result.add(new CraftingDispatchOrder.Batch(batch.steps(), kept, true));
            }
            amount -= requested;
        }
        // Reached when the dispatch order holds fewer crafts of the pattern than the removal asks
        // for.
        if (amount != 0) {
            throw new IllegalStateException("Missing certified crafts to remove");
        }
        Collections.reverse(result);
        return result;
    }

    private static List<CraftingDispatchOrder.Step> removeSteps(
            List<CraftingDispatchOrder.Step> batchSteps,
            IPatternDetails pattern,
            long amount) {
        // Works on a copy, reducing or deleting matching steps from the last one back until the
        // amount is used up.
        var steps = new ObjectArrayList<>(batchSteps);
        for (int i = steps.size() - 1; i >= 0 && amount > 0; i--) {
            var step = steps.get(i);
            if (!step.pattern().equals(pattern)) {
                continue;
            }
            long removed = Math.min(amount, step.crafts());
            if (removed == step.crafts()) {
                steps.remove(i);
            } else {
                steps.set(i, new CraftingDispatchOrder.Step(pattern, step.crafts() - removed));
            }
            amount -= removed;
        }
        return steps;
    }

    /**
     * Euclid's algorithm, e.g. gcd(4, 6) goes through remainders 4, 2, 0 and returns 2.
     */
    private static long gcd(long first, long second) {
        while (second != 0) {
            long remainder = first % second;
            first = second;
            second = remainder;
        }
        return first;
    }
}
