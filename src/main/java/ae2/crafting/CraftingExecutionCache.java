/*
 * Caches proven crafting plans so a later calculation with the same patterns and target can reuse
 * a recorded dispatch order without replaying it. remember captures each pattern's fixed inputs
 * and outputs as a Shape and turns them into CraftingFlow records. It replays the plan's dispatch
 * order through CraftingFlow.Builder to get per-key peak, net-change and rise totals, then stores
 * them with a compact EncodedOrder in a Proof. apply looks for a Proof whose recorded context and
 * pattern shapes still match and whose requirements the new plan's stock covers. On a hit it
 * writes the cached order and required items into the plan. Proofs are kept oldest-first under an
 * entry and byte limit, and the list is guarded by the cache's monitor.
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

import it.unimi.dsi.fastutil.ints.IntArrayList;
import it.unimi.dsi.fastutil.objects.Object2IntOpenHashMap;
import it.unimi.dsi.fastutil.objects.Object2LongMaps;
import it.unimi.dsi.fastutil.objects.ObjectArrayList;
import it.unimi.dsi.fastutil.objects.Reference2LongOpenHashMap;
import it.unimi.dsi.fastutil.objects.Reference2ObjectOpenHashMap;

import java.util.AbstractList;
import java.util.List;
import java.util.RandomAccess;

import org.jetbrains.annotations.Nullable;

final class CraftingExecutionCache {
    static final Object CACHE_KEY = new Object();
    /**
     * Upper bound on the summed byte estimates of all retained proofs; a single proof estimated
     * above it is never stored.
     */
    private static final long MAX_BYTES = 32L * 1024 * 1024;
    /**
     * At most this many proofs are kept; the eviction loop in rememberChecked trims the list below
     * it before adding.
     */
    private static final int MAX_ENTRIES = 8;
    /**
     * Ordered from least to most recently stored or hit; index 0 is evicted first.
     */
    private final ObjectArrayList<Proof> proofs = new ObjectArrayList<>();
    /**
     * Sum of Proof.bytes for every proof currently in the list, kept in step with each add and
     * eviction.
     */
    private long retainedBytes;

    /**
     * Returns true and fills in the plan's dispatch order and required items from the first proof
     * whose context matches and whose requirements are covered by the plan's stock. Returns false
     * if none qualifies.
     */
    synchronized boolean apply(CraftingPlan plan, CraftingCalculation calculation) {
        Object[] values = proofs.elements();
        int size = proofs.size();
        for (int i = 0; i < size; i++) {
            var proof = (Proof) values[i];
            if (proof.matches(plan, calculation) && proof.suppliedBy(plan)) {
                plan.recordCachedDispatchOrder(proof.order);
                // The proof's required map is copied into a fresh counter, so the plan never holds
                // the cached map itself.
                var required = KeyCounter.checked();
                proof.required.forEachEntry(required::add);
                plan.recordRequiredItems(required);
                // Moving the hit to the end keeps recently used proofs away from the front, where
                // eviction starts.
                proofs.remove(i);
                proofs.add(proof);
                return true;
            }
        }
        return false;
    }

    /**
     * An ArithmeticException from the checked arithmetic during capture or replay (for example
     * Math.multiplyExact) means the plan's amounts are too large to prove, so nothing is cached.
     */
    void remember(CraftingPlan plan, CraftingCalculation calculation) throws InterruptedException {
        try {
            rememberChecked(plan, calculation);
        } catch (ArithmeticException ignored) {
        }
    }

    /**
     * Builds the proof outside the monitor and only takes the lock to insert it; each early return
     * leaves the cache unchanged.
     */
    private void rememberChecked(CraftingPlan plan, CraftingCalculation calculation)
            throws InterruptedException {
        // Plans with no dispatch order or with any input or remainder allocation are not
        // cacheable.
        if (plan.dispatchOrder().isEmpty() || !plan.inputAllocations().isEmpty()
                || !plan.remainderAllocations().isEmpty())
            return;
        var shapes = new ObjectArrayList<Shape>();
        var counts = new Reference2LongOpenHashMap<IPatternDetails>();
        var flows = new Reference2ObjectOpenHashMap<IPatternDetails, CraftingFlow>();
        var index = new CraftingFlow.Index();
        // One Shape and one flow per pattern. Any pattern that cannot be captured, or has a
        // non-positive count, aborts caching.
        for (var entry : Object2LongMaps.fastIterable(plan.patternTimes())) {
            var shape = Shape.capture(entry.getKey());
            if (shape == null || entry.getLongValue() <= 0)
                return;
            shapes.add(shape);
            counts.put(entry.getKey(), entry.getLongValue());
            var delta = new AEKey2LongMap.CheckedOpenHashMap();
            var peak = KeyCounter.checked();
            for (int i = 0; i < shape.inputs.length; i++) {
                var input = shape.inputs[i];
                // Each input slot consumes amount × multiplier. Example: 2 of A with multiplier 3
                // gives delta −6 and peak 6 for A.
                long amount = KeyAmounts.multiply(input.what(), input.amount(), shape.multipliers[i]);
                delta.addTo(input.what(), -amount);
                peak.add(input.what(), amount);
            }
            for (var output : shape.outputs)
                delta.addTo(output.what(), output.amount());
            // Outputs only add to delta, so a pattern's peak is the total it consumes before
            // producing anything.
            flows.put(shape.pattern, CraftingFlow.of(index, delta, peak));
        }
        var totalFlow = new CraftingFlow.Builder(index);
        var passFlow = new CraftingFlow.Builder(index);
        var actualCounts = new Reference2LongOpenHashMap<IPatternDetails>();
        var order = plan.dispatchOrder();
        var encodedOrder = new EncodedOrder(order, calculation);
        // Rough size estimate from pattern count, distinct keys and the encoded order. It is
        // checked before the replay so oversized plans skip the replay work.
        long bytes = 128 + 96L * counts.size() + 64L * index.keys.size() + encodedOrder.bytes();
        if (bytes > MAX_BYTES)
            return;
        for (int batchIndex = 0, batchCount = order.size(); batchIndex < batchCount; batchIndex++) {
            calculation.handlePausing();
            var batch = order.get(batchIndex);
            // An unordered batch is only accepted when its steps are independent, since the flow
            // below composes steps in list order.
            if (!batch.ordered() && !CraftingOrderReplay.independent(batch.steps()))
                return;
            passFlow.clear();
            var steps = batch.steps();
            for (int i = 0, size = steps.size(); i < size; i++) {
                calculation.handlePausing();
                var step = steps.get(i);
                var flow = flows.get(step.pattern());
                if (flow == null)
                    return;
                // A pass is one run through the batch's steps. Its composite flow is then repeated
                // batch.repetitions() times into the total. Example: crafts 2 with repetitions 5
                // counts 10 executions of that pattern.
                passFlow.append(flow, step.crafts());
                long executions = Math.multiplyExact(step.crafts(), batch.repetitions());
                actualCounts.put(step.pattern(),
                        Math.addExact(actualCounts.getLong(step.pattern()), executions));
            }
            totalFlow.append(passFlow, batch.repetitions());
        }
        var profile = totalFlow.freeze();
        Object[] keys = index.keys.elements();
        // The replayed order must execute each pattern exactly as many times as patternTimes
        // states; otherwise the profile would not describe this plan.
        if (!counts.equals(actualCounts) || bytes > MAX_BYTES)
            return;
        var required = new AEKey2LongMap.CheckedOpenHashMap();
        var delta = new AEKey2LongMap.CheckedOpenHashMap();
        var upward = new AEKey2LongMap.CheckedOpenHashMap();
        // profile.keys holds Index ids, so each id is mapped back to its AEKey. Zero or
        // non-positive entries are dropped to keep the maps sparse.
        for (int i = 0; i < profile.keys.length; i++) {
            var key = (AEKey) keys[profile.keys[i]];
            if (profile.peak[i] > 0)
                required.put(key, profile.peak[i]);
            if (profile.delta[i] != 0)
                delta.put(key, profile.delta[i]);
            if (profile.rise[i] > 0)
                upward.put(key, profile.rise[i]);
        }
        var proof = new Proof(calculation.getLevel(),
                calculation.executionSession(), calculation.getRecursiveIngredientReserveAmount(),
                plan.finalOutput(),
                shapes.toArray(Shape[]::new), counts, required, delta, upward, encodedOrder, bytes);
        // A proof is only stored if the plan it came from satisfies its own requirements.
        if (!proof.suppliedBy(plan))
            return;
        synchronized (this) {
            // Evicts from the front while the list holds MAX_ENTRIES or more or the new bytes
            // would exceed MAX_BYTES. It stops when the list is empty, so the new proof is always
            // added.
            for (int i = proofs.size(); i > 0 && (i >= MAX_ENTRIES || retainedBytes + bytes > MAX_BYTES);
                 i--)
                retainedBytes -= proofs.removeFirst().bytes;
            proofs.add(proof);
            retainedBytes += bytes;
        }
    }

    /**
     * Snapshot of a pattern's single-choice inputs, their multipliers and its outputs. These are
     * used both to build flows and to detect later changes to the pattern.
     */
    private record Shape(IPatternDetails pattern, GenericStack[] inputs, long[] multipliers,
                         GenericStack[] outputs) {
        @Nullable
        static Shape capture(IPatternDetails pattern) {
            // Only statically executable, non-assembler, non-pseudo patterns qualify.
            if (!pattern.supportsStaticExecution() || pattern instanceof IAssemblerPattern
                    || PseudoPatternDetails.isPseudo(pattern))
                return null;
            var inputs = pattern.getInputs();
            var capturedInputs = new GenericStack[inputs.length];
            var multipliers = new long[inputs.length];
            for (int i = 0; i < inputs.length; i++) {
                var candidates = inputs[i].possibleInputs();
                // Inputs with several candidates, or that leave a remaining key behind, cannot be
                // modelled as a fixed consumption, so capture fails.
                if (candidates.length != 1 || inputs[i].getRemainingKey(candidates[0].what()) != null)
                    return null;
                capturedInputs[i] = candidates[0];
                multipliers[i] = inputs[i].getMultiplier();
                if (capturedInputs[i].amount() <= 0 || multipliers[i] <= 0)
                    return null;
            }
            var capturedOutputs = pattern.getOutputs().toArray(GenericStack[]::new);
            for (var output : capturedOutputs) {
                if (output.amount() <= 0)
                    return null;
            }
            return new Shape(pattern, capturedInputs, multipliers, capturedOutputs);
        }

        /**
         * Rechecks the live pattern against the snapshot: same input count, identical sole
         * candidate, multiplier and no remaining key, and equal outputs in the same order.
         */
        boolean matches() {
            if (!pattern.supportsStaticExecution())
                return false;
            var inputs = pattern.getInputs();
            if (inputs.length != this.inputs.length)
                return false;
            for (int i = 0; i < inputs.length; i++) {
                var candidates = inputs[i].possibleInputs();
                if (candidates.length != 1
                        || !this.inputs[i].equals(candidates[0])
                        || multipliers[i] != inputs[i].getMultiplier()
                        || inputs[i].getRemainingKey(candidates[0].what()) != null)
                    return false;
            }
            var outputs = pattern.getOutputs();
            if (outputs.size() != this.outputs.length)
                return false;
            // Output comparison picks the cheapest access: the backing array of an
            // ObjectArrayList, indexed get for other random-access lists, else an iterator. Sizes
            // were already checked equal.
            if (outputs instanceof ObjectArrayList<?> list) {
                Object[] values = list.elements();
                for (int i = 0; i < this.outputs.length; i++) {
                    if (!this.outputs[i].equals(values[i]))
                        return false;
                }
            } else if (outputs instanceof RandomAccess) {
                for (int i = 0; i < this.outputs.length; i++) {
                    if (!this.outputs[i].equals(outputs.get(i)))
                        return false;
                }
            } else {
                var iterator = outputs.iterator();
                for (var output : this.outputs) {
                    if (!output.equals(iterator.next()))
                        return false;
                }
            }
            return true;
        }
    }

    /**
     * Read-only list view of a dispatch order. Each distinct Step is stored once in table, and
     * each batch is a slice of step ids between consecutive offsets.
     */
    static final class EncodedOrder extends AbstractList<CraftingDispatchOrder.Batch>
            implements RandomAccess {
        private final CraftingDispatchOrder.Step[] table;
        private final int[] steps;
        private final int[] offsets;
        private final long[] repetitions;
        private final CraftingDispatchOrder.Batch[] batches;

        EncodedOrder(List<CraftingDispatchOrder.Batch> order, CraftingCalculation calculation)
                throws InterruptedException {
            int batchCount = order.size();
            // offsets has one extra slot so batch i spans offsets[i] to offsets[i + 1]; the last
            // slot holds the total step count.
            offsets = new int[batchCount + 1];
            repetitions = new long[batchCount];
            var ordered = new boolean[batchCount];
            var ids = new Object2IntOpenHashMap<CraftingDispatchOrder.Step>();
            ids.defaultReturnValue(-1);
            var distinctSteps = new ObjectArrayList<CraftingDispatchOrder.Step>();
            var encoded = new IntArrayList();
            for (int batchIndex = 0; batchIndex < batchCount; batchIndex++) {
                var batch = order.get(batchIndex);
                var batchSteps = batch.steps();
                offsets[batchIndex] = encoded.size();
                repetitions[batchIndex] = batch.repetitions();
                ordered[batchIndex] = batch.ordered();
                for (int i = 0, size = batchSteps.size(); i < size; i++) {
                    calculation.handlePausing();
                    var step = batchSteps.get(i);
                    // ids returns −1 for unseen steps, which then get the next table index.
                    // Example: steps X, Y, X encode as 0, 1, 0 with table [X, Y].
                    int id = ids.getInt(step);
                    if (id < 0) {
                        id = distinctSteps.size();
                        ids.put(step, id);
                        distinctSteps.add(step);
                    }
                    encoded.add(id);
                }
            }
            offsets[batchCount] = encoded.size();
            steps = encoded.toIntArray();
            table = distinctSteps.toArray(CraftingDispatchOrder.Step[]::new);
            batches = new CraftingDispatchOrder.Batch[batchCount];
            for (int batchIndex = 0; batchIndex < batchCount; batchIndex++) {
                calculation.handlePausing();
                // Each rebuilt Batch shares table and steps and carries the original repetitions
                // and ordered flag.
                batches[batchIndex] = new CraftingDispatchOrder.Batch(
                        new CraftingDispatchOrder.PackedSteps(table, steps, offsets[batchIndex],
                                offsets[batchIndex + 1]), repetitions[batchIndex], ordered[batchIndex]);
            }
        }

        /**
         * Size estimate counted toward MAX_BYTES, not a measured footprint.
         */
        long bytes() {
            return 128 + 64L * table.length + 4L * steps.length + 4L * offsets.length
                    + 96L * repetitions.length;
        }

        @Override
        public int size() {
            return batches.length;
        }

        @Override
        public CraftingDispatchOrder.Batch get(int index) {
            return batches[index];
        }
    }

    /**
     * Cached result with the context it was computed in (level, session, reserve amount, final
     * output, per-pattern counts and shapes). It also holds the key maps required (peaks), delta
     * (net change) and rise (highest rise above the start), plus the encoded order to replay.
     */
    private record Proof(Object world, long session, long reserveAmount, GenericStack output,
                         Shape[] shapes,
                         Reference2LongOpenHashMap<IPatternDetails> counts, AEKey2LongMap required,
                         AEKey2LongMap delta,
                         AEKey2LongMap rise, EncodedOrder order, long bytes) {
        boolean matches(CraftingPlan plan, CraftingCalculation calculation) {
            // The level is compared by identity. A changed session, reserve amount, output,
            // pattern set or any allocation invalidates the proof.
            if (world != calculation.getLevel() || session != calculation.executionSession()
                    || reserveAmount != calculation.getRecursiveIngredientReserveAmount()
                    || !output.equals(plan.finalOutput())
                    || counts.size() != plan.patternTimes().size()
                    || !plan.inputAllocations().isEmpty()
                    || !plan.remainderAllocations().isEmpty())
                return false;
            // Counts must equal the plan's times key by key. Since sizes match, a pattern missing
            // from counts reads 0 and fails here.
            for (var entry : Object2LongMaps.fastIterable(plan.patternTimes())) {
                if (entry.getLongValue() <= 0
                        || entry.getLongValue() != counts.getLong(entry.getKey()))
                    return false;
            }
            for (var shape : shapes) {
                if (!shape.matches())
                    return false;
            }
            return true;
        }

        /**
         * Stock is what the plan supplies: used, missing and emitted items summed per key.
         */
        boolean suppliedBy(CraftingPlan plan) {
            var stock = new AEKey2LongMap.CheckedOpenHashMap();
            plan.usedItems().forEach(stock::addTo);
            plan.missingItems().forEach(stock::addTo);
            plan.emittedItems().forEach(stock::addTo);
            // Every key's peak requirement must be available up front.
            for (var requirement : Object2LongMaps.fastIterable(required)) {
                if (stock.getLong(requirement.getKey()) < requirement.getLongValue())
                    return false;
            }
            // A negative summed entry rejects the plan.
            for (var entry : Object2LongMaps.fastIterable(stock)) {
                if (entry.getLongValue() < 0)
                    return false;
            }
            // Rejects stock that would exceed Long.MAX_VALUE once the key's highest rise is added.
            for (var ceiling : Object2LongMaps.fastIterable(rise)) {
                if (stock.getLong(ceiling.getKey()) > Long.MAX_VALUE - ceiling.getLongValue())
                    return false;
            }
            var output = plan.finalOutput();
            // The final output is met if stock plus its net change reaches the requested amount.
            // Overflow counts as not supplied.
            try {
                long finalAmount = KeyAmounts.add(output.what(),
                        stock.getLong(output.what()), delta.getLong(output.what()));
                return finalAmount >= output.amount();
            } catch (ArithmeticException ignored) {
                return false;
            }
        }
    }
}
