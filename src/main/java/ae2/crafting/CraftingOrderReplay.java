/*
 * Replays a stored dispatch order against a crafting plan to check it and to work out the starting
 * stock it needs. analyze walks the batches in order and builds one Flow summary per pattern from
 * the pattern's first input candidates, remaining keys and outputs. It chains those summaries
 * through Flow.append, once per step and once per batch repetition. It then checks pattern counts,
 * supplied stock and the final output against the plan. Any pattern or batch it cannot model makes
 * it return null, and requiredStock keeps only the required stock from the result.
 */
package ae2.crafting;

import ae2.api.crafting.IAssemblerPattern;
import ae2.api.crafting.IPatternDetails;
import ae2.api.networking.crafting.ICraftingPlan;
import ae2.api.stacks.AEKey;
import ae2.api.stacks.GenericStack;
import ae2.api.stacks.KeyCounter;
import ae2.helpers.patternprovider.PseudoPatternDetails;
import ae2.util.CollectionLoops;

import it.unimi.dsi.fastutil.objects.Object2LongOpenHashMap;
import it.unimi.dsi.fastutil.objects.Object2ObjectMap;
import it.unimi.dsi.fastutil.objects.Object2ObjectMaps;
import it.unimi.dsi.fastutil.objects.Object2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.objects.ObjectIterator;
import it.unimi.dsi.fastutil.objects.ObjectOpenHashSet;

import java.math.BigInteger;
import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * Verifies one full stored order by recomputing sequential stock requirements.
 */
final class CraftingOrderReplay {

    @Nullable
    static KeyCounter requiredStock(ICraftingPlan plan, List<CraftingDispatchOrder.Batch> order,
            CraftingCalculation calculation) throws InterruptedException {
        Analysis analysis = analyze(plan, order, calculation);
        return analysis == null ? null : analysis.required();
    }

    @Nullable
    static Analysis analyze(ICraftingPlan plan, List<CraftingDispatchOrder.Batch> order,
            CraftingCalculation calculation) throws InterruptedException {
        var requiredTimeline = new Flow();
        var counts = new Object2LongOpenHashMap<IPatternDetails>();
        var summaries = new Object2ObjectOpenHashMap<IPatternDetails, Flow>();

        for (var batch : order) {
            // An unordered batch is accepted only when its steps cannot feed each other, because
            // its steps are still modelled in the listed order.
            if (!batch.ordered() && !independent(batch.steps())) {
                return null;
            }
            var batchTimeline = new Flow();
            for (var step : batch.steps()) {
                // Gives the calculation a chance to pause on every step; this call is the only
                // source of the declared InterruptedException.
                calculation.handlePausing();
                var pattern = step.pattern();
                if (pattern instanceof IAssemblerPattern || PseudoPatternDetails.isPseudo(pattern)) {
                    return null;
                }

                // Summaries are cached per pattern, so the candidate checks below run only for the
                // first step that uses a pattern.
                var summary = summaries.get(pattern);
                if (summary == null) {
                    summary = new Flow();
                    for (var input : pattern.getInputs()) {
                        var candidates = input.possibleInputs();
                        if (candidates.length == 0) {
                            return null;
                        }
                        // Patterns with several candidates and an explicit input allocation cannot be replayed.
                        if (candidates.length > 1 && plan instanceof CraftingPlan concrete
                                && concrete.inputAllocations().containsKey(pattern)) {
                            return null;
                        }
                        // Replay the first candidate.
                        var requirement = BigInteger.valueOf(candidates[0].amount())
                                .multiply(BigInteger.valueOf(input.getMultiplier()));
                        // peak holds the stock one craft needs before it runs; an input of amount
                        // 2 with multiplier 3 adds 6 to peak and -6 to delta.
                        summary.peak.merge(candidates[0].what(), requirement, BigInteger::add);
                        summary.delta.merge(candidates[0].what(), requirement.negate(),
                                BigInteger::add);
                        // A remaining key is returned once per multiplier unit.
                        var residue = input.getRemainingKey(candidates[0].what());
                        if (residue != null) {
                            summary.delta.merge(residue, BigInteger.valueOf(input.getMultiplier()), BigInteger::add);
                        }
                    }
                    for (var output : pattern.getOutputs()) {
                        summary.delta.merge(output.what(), BigInteger.valueOf(output.amount()), BigInteger::add);
                    }
                    summaries.put(pattern, summary);
                }

                // Steps inside a batch are chained one after another, each repeated step.crafts()
                // times.
                batchTimeline.append(summary, step.crafts());
                // multiplyExact and addExact throw ArithmeticException instead of wrapping when
                // the totals overflow a long.
                var total = Math.multiplyExact(step.crafts(), batch.repetitions());
                counts.put(pattern, Math.addExact(counts.getLong(pattern), total));
            }
            // The whole batch timeline is repeated, so a batch that loses a key overall needs more
            // of it on later repetitions.
            requiredTimeline.append(batchTimeline, batch.repetitions());
        }
        // The replay must cover exactly the crafts the plan schedules per pattern; an extra,
        // absent or differently counted pattern rejects the order.
        if (!counts.equals(plan.patternTimes())) {
            return null;
        }

        // The stock the plan can draw on is the sum of its used, emitted and missing amounts per
        // key.
        var supplied = new Object2ObjectOpenHashMap<AEKey, BigInteger>();
        for (var counter : List.of(plan.usedItems(), plan.emittedItems(), plan.missingItems())) {
            counter.forEach((key, amount) -> supplied.merge(key, BigInteger.valueOf(amount), BigInteger::add));
        }
        var required = KeyCounter.checked();
        var entries = Object2ObjectMaps.fastIterator(requiredTimeline.peak);
        while (entries.hasNext()) {
            var entry = entries.next();
            // A negative peak means earlier steps already produced enough, so it is clamped to
            // zero before it is compared with the supply.
            var amount = entry.getValue().max(BigInteger.ZERO);
            if (amount.compareTo(supplied.getOrDefault(entry.getKey(), BigInteger.ZERO)) > 0) {
                return null;
            }
            if (amount.signum() > 0) {
                // longValueExact throws ArithmeticException when the peak does not fit in a long.
                required.add(entry.getKey(), amount.longValueExact());
            }
        }

        // The replay must still produce at least the plan's final output.
        var finalOutput = plan.finalOutput();
        // The final amount is the supply plus the net change over the whole order; with supply 0,
        // a requested 4 passes at delta +4 and fails at delta +3.
        var observedFinal = supplied.getOrDefault(finalOutput.what(), BigInteger.ZERO)
                .add(requiredTimeline.delta.getOrDefault(finalOutput.what(), BigInteger.ZERO));
        return observedFinal.compareTo(BigInteger.valueOf(finalOutput.amount())) >= 0
                ? new Analysis(required, Object2ObjectMaps.unmodifiable(requiredTimeline.delta))
                : null;
    }

    /**
     * Pairs the clamped starting stock per key with the read-only net change per key over the
     * whole order.
     */
    record Analysis(KeyCounter required, Object2ObjectMap<AEKey, BigInteger> delta) {
    }

    /**
     * Decides whether a batch's steps can run in any order. Every pattern must support static
     * execution and must not be an assembler or pseudo pattern. Every input must have one
     * candidate with no remaining key, and no step may output a key that any step in the batch
     * consumes. The first pass gathers every input key and the second checks the outputs against
     * that set.
     */
    static boolean independent(List<CraftingDispatchOrder.Step> steps) {
        var inputs = new ObjectOpenHashSet<AEKey>();
        for (var step : steps) {
            var pattern = step.pattern();
            if (!pattern.supportsStaticExecution() || pattern instanceof IAssemblerPattern || PseudoPatternDetails.isPseudo(pattern)) {
                return false;
            }
            for (var input : pattern.getInputs()) {
                var candidates = input.possibleInputs();
                if (candidates.length != 1 || input.getRemainingKey(candidates[0].what()) != null) {
                    return false;
                }
                inputs.add(candidates[0].what());
            }
        }
        for (var step : steps) {
            if (CollectionLoops.anyMatch(step.pattern().getOutputs(), output -> inputs.contains(output.what()))) {
                return false;
            }
        }
        return true;
    }

    /**
     * A running stock model: delta is the net change per key after the sequence, and peak is the
     * stock per key needed at the start so that no step runs short.
     */
    private static final class Flow {
        final Object2ObjectMap<AEKey, BigInteger> delta = new Object2ObjectOpenHashMap<>();
        final Object2ObjectMap<AEKey, BigInteger> peak = new Object2ObjectOpenHashMap<>();

        void append(Flow next, long times) {
            var repeat = BigInteger.valueOf(times);
            var peaks = Object2ObjectMaps.fastIterator(next.peak);
            while (peaks.hasNext()) {
                var entry = peaks.next();
                var key = entry.getKey();
                var need = entry.getValue();
                // The net amount of the key that one repetition of next uses up, or zero if next
                // gains it.
                var repeatLoss = next.delta.getOrDefault(key, BigInteger.ZERO).negate().max(BigInteger.ZERO);
                // The worst point is the last repetition: its own need, plus what the earlier
                // repetitions used up, minus what this flow already contributed. For need 4, delta
                // -4, times 3 and this.delta 5, that is 4 + 4*2 - 5 = 7.
                var required = need.add(repeatLoss.multiply(repeat.subtract(BigInteger.ONE)))
                        .subtract(delta.getOrDefault(key, BigInteger.ZERO));
                peak.merge(key, required, BigInteger::max);
            }
            var deltas = Object2ObjectMaps.fastIterator(next.delta);
            while (deltas.hasNext()) {
                var entry = deltas.next();
                // Net change is updated only after the peaks, because each peak must be measured
                // against the stock that exists before next runs.
                delta.merge(entry.getKey(), entry.getValue().multiply(repeat), BigInteger::add);
            }
        }
    }
}
