/*
 * Searches for a sequence of non-growing crafts that turns existing network stock into the
 * requested output, as an alternative plan. prepare walks patterns backwards from the target and
 * turns each pattern it can model into a Recipe over a small dense key index, with the target in
 * slot 0. search then runs a breadth-first search over inventory vectors, applying each recipe
 * either once or as many times as it can run. When a state reaches the requested amount and keeps
 * every reserve, buildPlan turns it into a CraftingPlan and replays it to find the stock the plan
 * must claim at start. prepare must run before search, because it fills keys, initial, reserves
 * and supplied.
 */
package ae2.crafting;

import ae2.api.crafting.IAssemblerPattern;
import ae2.api.crafting.IPatternDetails;
import ae2.api.stacks.AEKey;
import ae2.api.stacks.GenericStack;
import ae2.api.stacks.KeyAmounts;
import ae2.api.stacks.KeyCounter;
import ae2.helpers.patternprovider.PseudoPatternDetails;

import it.unimi.dsi.fastutil.objects.Object2LongLinkedOpenHashMap;
import it.unimi.dsi.fastutil.objects.ObjectOpenHashSet;

import java.math.BigInteger;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.Nullable;

final class CraftingStockConversion {
    /**
     * Caps that bound the attempt: keys and modelled recipes in the model, distinct patterns
     * examined, visited inventory states, and recipe applications tried. Going past any of them
     * makes the attempt give up with null.
     */
    private static final int MAX_KEYS = 64;
    private static final int MAX_PATTERNS = 64;
    private static final int MAX_PATTERN_CANDIDATES = 4096;
    private static final int MAX_STATES = 10_000;
    private static final int MAX_TRANSITIONS = 100_000;

    private final CraftingPlan original;
    private final CraftingCalculation calculation;
    /**
     * Dense index per key, in first-seen order. The target is indexed first, so it always occupies
     * slot 0 of every inventory array.
     */
    private final Map<AEKey, Integer> indices = new LinkedHashMap<>();
    private final List<Recipe> recipes = new ArrayList<>();

    /**
     * Cleared whenever a reachable pattern cannot be turned into a Recipe. Partial plans are only
     * offered while it stays true.
     */
    private boolean fullyModeled = true;

    /**
     * Filled by prepare: keys lists keys by index, initial holds network amounts per index with
     * slot 0 left at zero, reserves holds the amounts that must remain at the end, and supplied
     * holds the positive network amounts as a counter.
     */
    private List<AEKey> keys;
    private long[] initial;
    private long[] reserves;
    private KeyCounter supplied;
    private CraftingStockConversion(CraftingPlan original, CraftingCalculation calculation) {
        this.original = original;
        this.calculation = calculation;
    }

    @Nullable
    static CraftingPlan tryPlan(CraftingPlan plan, CraftingCalculation calculation)
            throws InterruptedException {
        return tryPlan(plan, calculation, false);
    }

    @Nullable
    static CraftingPlan tryPartialPlan(CraftingPlan plan, CraftingCalculation calculation)
            throws InterruptedException {
        return tryPlan(plan, calculation, true);
    }

    @Nullable
    private static CraftingPlan tryPlan(CraftingPlan plan, CraftingCalculation calculation, boolean partial)
            throws InterruptedException {
        return calculation.timed("stock-conversion", () -> findPlan(plan, calculation, partial));
    }

    @Nullable
    private static CraftingPlan findPlan(CraftingPlan plan, CraftingCalculation calculation, boolean partial)
            throws InterruptedException {
        // Plans that emit items are not handled by this conversion.
        if (!plan.emittedItems().isEmpty()) {
            return null;
        }

        var search = new CraftingStockConversion(plan, calculation);
        try {
            if (!search.prepare()) {
                return null;
            }
        } catch (ArithmeticException overflow) {
            return null;
        }
        return search.search(partial);
    }

    /**
     * Sums amounts across all keys in arbitrary precision, so many large long values cannot
     * overflow. It is used only to compare total output against total input.
     */
    private static BigInteger total(KeyCounter counter) {
        var total = BigInteger.ZERO;
        for (var entry : counter) {
            total = total.add(BigInteger.valueOf(entry.getLongValue()));
        }
        return total;
    }

    private boolean prepare() throws InterruptedException {
        // Breadth-first expansion from the target through the inputs of every pattern that can
        // make a key. explored stops a key from being expanded twice, and candidates stops a
        // pattern from being read twice.
        var toExplore = new ArrayDeque<AEKey>();
        var explored = new ObjectOpenHashSet<AEKey>();
        var candidates = new ObjectOpenHashSet<IPatternDetails>();
        var target = original.finalOutput().what();

        index(target);
        toExplore.add(target);

        while (!toExplore.isEmpty()) {
            calculation.handlePausing();
            var key = toExplore.removeFirst();
            if (!explored.add(key)) {
                continue;
            }

            for (var details : calculation.getCraftingFor(key)) {
                if (!candidates.add(details)) {
                    continue;
                }
                // Counted before reading, so patterns that cannot be modelled still count towards
                // the cap.
                if (candidates.size() > MAX_PATTERN_CANDIDATES) {
                    return false;
                }

                Recipe recipe;
                try {
                    recipe = readRecipe(details, target);
                } catch (ArithmeticException overflow) {
                    fullyModeled = false;
                    continue;
                }

                if (recipe == null) {
                    fullyModeled = false;
                    continue;
                }
                // Checked before adding, so a recipe beyond MAX_PATTERNS aborts the whole
                // preparation instead of being dropped.
                if (recipes.size() == MAX_PATTERNS) {
                    return false;
                }

                // Only inputs are explored further. Outputs are indexed so that every key a recipe
                // touches has a slot.
                for (var input : recipe.inputs.keySet()) {
                    toExplore.add(input);
                    index(input);
                }
                for (var output : recipe.outputs.keySet()) {
                    index(output);
                }
                // Checked after indexing this recipe's keys, so a recipe that pushes the count
                // past MAX_KEYS aborts preparation.
                if (indices.size() > MAX_KEYS) {
                    return false;
                }
                recipes.add(recipe);
            }
        }

        if (recipes.isEmpty()) {
            return false;
        }

        keys = List.copyOf(indices.keySet());
        initial = new long[keys.size()];
        reserves = new long[keys.size()];
        supplied = KeyCounter.checked();

        var reservedRecursively = original.recursiveReserveTargets();
        // Starts at 1, so the target's own network stock is not counted. The model's target amount
        // begins at zero, and only crafted units count towards the request.
        for (var index = 1; index < keys.size(); index++) {
            var key = keys.get(index);
            initial[index] = calculation.getNetworkAmount(key);
            reserves[index] = reservedRecursively.get(key);
            if (initial[index] > 0) {
                supplied.add(key, initial[index]);
            }
        }

        // Compiling needs the final index map, so it waits until exploration has indexed every
        // key.
        for (var recipe : recipes) {
            recipe.compile(indices);
        }
        return true;
    }

    @Nullable
    private Recipe readRecipe(IPatternDetails details, AEKey target) {
        // Assembler and pseudo patterns are never modelled.
        if (details instanceof IAssemblerPattern || PseudoPatternDetails.isPseudo(details)) {
            return null;
        }

        var projection = calculation.patternStructure(details);
        // When the calculation supplies a structural projection, its inputs and produced amounts
        // are used directly. This requires the pattern to be non-growing, to have both inputs and
        // products, and not to consume the target.
        if (projection != null) {
            if (!projection.nonGrowing
                    || projection.inputs.isEmpty()
                    || projection.produced.isEmpty()
                    || projection.consumes(target)) {
                return null;
            }

            var keys = new ObjectOpenHashSet<AEKey>();
            keys.add(target);
            projection.inputs.forEach((key, amount) -> keys.add(key));
            projection.produced.forEach((key, amount) -> keys.add(key));
            return keys.size() > MAX_KEYS ? null : new Recipe(details, projection.inputs, projection.produced);
        }

        // Without a projection, amounts are read from the pattern itself. Any pattern that takes
        // the target as an input or touches more than MAX_KEYS keys is rejected.
        var keys = new ObjectOpenHashSet<AEKey>();
        keys.add(target);
        var inputs = KeyCounter.checked();
        for (var input : details.getInputs()) {
            // Only inputs with exactly one fixed alternative and no remainder are modelled.
            var alternatives = input.possibleInputs();
            if (alternatives.length != 1 || alternatives[0].amount() <= 0 || input.getMultiplier() <= 0
                    || input.getRemainingKey(alternatives[0].what()) != null) {
                return null;
            }

            var alternative = alternatives[0];
            if (alternative.what().equals(target)) {
                return null;
            }
            if (keys.add(alternative.what()) && keys.size() > MAX_KEYS) {
                return null;
            }
            // Each slot's amount is multiplied by its multiplier, and a key used by several slots
            // accumulates in the counter.
            inputs.add(alternative.what(), KeyAmounts.multiply(alternative.what(), alternative.amount(),
                    input.getMultiplier()));
        }

        var outputs = KeyCounter.checked();
        for (var output : details.getOutputs()) {
            if (output.amount() <= 0) {
                return null;
            }
            if (keys.add(output.what()) && keys.size() > MAX_KEYS) {
                return null;
            }
            outputs.add(output.what(), output.amount());
        }

        // Only recipes whose total output does not exceed their total input are modelled.
        if (inputs.isEmpty() || outputs.isEmpty() || total(outputs).compareTo(total(inputs)) > 0) {
            return null;
        }
        return new Recipe(details, inputs, outputs);
    }

    private void index(AEKey key) {
        // Gives a key the next sequential index the first time it is seen; later calls leave it
        // unchanged.
        indices.computeIfAbsent(key, ignored -> indices.size());
    }

    @Nullable
    private CraftingPlan search(boolean partial) throws InterruptedException {
        // Breadth-first over inventory vectors, so the first covering state found is reached in
        // the fewest recipe applications. Each state keeps its craft counts and parent so the
        // route can be rebuilt.
        var pending = new ArrayDeque<State>();
        var visited = new HashSet<State>();
        var start = new State(initial, new long[recipes.size()], null);
        pending.add(start);
        visited.add(start);

        // Tracks the state holding the most target seen so far, used for a partial plan when
        // nothing covers the request.
        var best = start;
        var transitions = 0;
        while (!pending.isEmpty()) {
            calculation.handlePausing();
            var current = pending.removeFirst();
            for (var recipeIndex = 0; recipeIndex < recipes.size(); recipeIndex++) {
                // Counts every recipe tried against every dequeued state, including tries that
                // turn out not to run.
                if (++transitions > MAX_TRANSITIONS) {
                    return null;
                }

                var recipe = recipes.get(recipeIndex);
                var maximum = recipe.runnable(current.inventory);
                // For recipes that produce the target, batches are capped at the smallest count
                // that reaches the request. Needing 10, holding 3 and making 4 per batch gives a
                // remaining 7 and 1 + 6 / 4 = 2 batches, ending at 11. Once the request is met,
                // such recipes are not applied at all.
                if (recipe.outputs.get(keys.getFirst()) > 0) {
                    var remaining = original.finalOutput().amount() - current.inventory[0];
                    if (remaining <= 0) {
                        continue;
                    }
                    maximum = Math.min(maximum, 1 + (remaining - 1) / recipe.outputs.get(keys.getFirst()));
                }
                if (maximum == 0) {
                    continue;
                }

                // Only two step sizes are branched on, a single batch and the largest allowed, so
                // each recipe adds at most two successors.
                var amounts = maximum == 1 ? new long[] { 1 } : new long[] { 1, maximum };
                for (var amount : amounts) {
                    var next = recipe.run(current.inventory, amount);
                    // Null means an amount overflowed in run. The second check keeps this recipe's
                    // craft total from overflowing.
                    if (next == null || amount > Long.MAX_VALUE - current.crafts[recipeIndex]) {
                        continue;
                    }

                    var crafts = current.crafts.clone();
                    crafts[recipeIndex] += amount;
                    var candidate = new State(next, crafts, current);
                    // States compare by inventory alone, so a later route to the same inventory is
                    // dropped whatever its craft counts.
                    if (!visited.add(candidate)) {
                        continue;
                    }
                    if (visited.size() > MAX_STATES) {
                        return null;
                    }
                    if (next[0] > best.inventory[0]) {
                        best = candidate;
                    }
                    // If a covering state cannot become a plan, the search carries on from it.
                    if (coversRequest(next)) {
                        var plan = buildPlan(candidate);
                        if (plan != null) {
                            return plan;
                        }
                    }
                    pending.addLast(candidate);
                }
            }
        }

        // Partial mode falls back to the best state, and buildPlan reports its shortfall as
        // missing output.
        return partial && fullyModeled ? buildPlan(best) : null;
    }

    private boolean coversRequest(long[] inventory) {
        // Covered means the target reached the requested amount and every other key still holds at
        // least its reserve.
        if (inventory[0] < original.finalOutput().amount()) {
            return false;
        }
        for (var index = 1; index < inventory.length; index++) {
            if (inventory[index] < reserves[index]) {
                return false;
            }
        }
        return true;
    }

    @Nullable
    private CraftingPlan buildPlan(State end) throws InterruptedException {
        // First builds a plan that claims all supplied network stock, then one that claims only
        // what the replay and the end state require.
        var crafts = end.crafts;
        try {
            // A linked map keeps tasks in recipe order, and recipes that never ran are omitted.
            var tasks = new Object2LongLinkedOpenHashMap<IPatternDetails>();
            for (var index = 0; index < crafts.length; index++) {
                if (crafts[index] > 0) {
                    tasks.put(recipes.get(index).pattern, crafts[index]);
                }
            }

            var missing = KeyCounter.checked();
            // Positive only for a partial plan, where the shortfall is listed as missing.
            var missingOutput = original.finalOutput().amount() - end.inventory[0];
            if (missingOutput > 0) {
                missing.add(original.finalOutput().what(), missingOutput);
            }

            var converted = original.withContents(supplied, KeyCounter.checked(), missing, tasks, calculation);
            CraftingCalculation.validateAmounts(converted);

            var requiredAtStart = CraftingCpuReplay.requiredStock(converted, calculation);
            if (requiredAtStart == null) {
                // Record the search's transitions as an explicit dispatch order and replay again.
                var steps = new ArrayList<CraftingDispatchOrder.Step>();
                // Walks from the end state back to the start and turns each parent-to-child
                // difference in craft counts into a step. Reversing the list then gives
                // start-to-end order.
                for (var state = end; state.parent != null; state = state.parent) {
                    for (var index = 0; index < crafts.length; index++) {
                        var amount = state.crafts[index] - state.parent.crafts[index];
                        if (amount > 0) {
                            steps.add(new CraftingDispatchOrder.Step(recipes.get(index).pattern, amount));
                        }
                    }
                }
                Collections.reverse(steps);
                converted.recordDispatchOrder(List.of(new CraftingDispatchOrder.Batch(steps, 1, true)));
                requiredAtStart = CraftingCpuReplay.requiredStock(converted, calculation);
                if (requiredAtStart == null) {
                    return null;
                }
            }

            for (var index = 1; index < initial.length; index++) {
                // Request only the amount that is lost after every reservation
                // is satisfied in the end state.
                var freedAndUnused = end.inventory[index] - reserves[index];
                // For example, initial 10, end 7 and reserve 2 leave 5 free, so 5 is required. An
                // end of 12 leaves 10 free, so nothing is required.
                var required = Math.max(0L, initial[index] - freedAndUnused);
                // Only raises the replay's figure, never lowers it.
                if (required > requiredAtStart.get(keys.get(index))) {
                    requiredAtStart.set(keys.get(index), required);
                }
            }

            var result = converted.withContents(requiredAtStart, KeyCounter.checked(), missing, tasks,
                    calculation);
            result.recordDispatchOrder(converted.dispatchOrder());
            // If the plan with trimmed stock does not replay, the plan claiming all supplied stock
            // is returned instead.
            return CraftingCpuReplay.runs(result, calculation) ? result : converted;
        } catch (ArithmeticException overflow) {
            return null;
        }
    }

    /**
     * Search node holding the inventory by key index, cumulative crafts per recipe index, and the
     * state it was reached from. Equality and the cached hash use only the inventory, so the
     * arrays must not change after construction.
     */
    private static final class State {
        final long[] inventory;
        final long[] crafts;
        @Nullable
        final State parent;
        private final int hash;

        State(long[] inventory, long[] crafts, @Nullable State parent) {
            this.inventory = inventory;
            this.crafts = crafts;
            this.parent = parent;
            this.hash = Arrays.hashCode(inventory);
        }

        @Override
        public int hashCode() {
            return hash;
        }

        @Override
        public boolean equals(Object other) {
            return other instanceof State state && Arrays.equals(inventory, state.inventory);
        }
    }

    /**
     * A pattern's effect per craft. compile turns its key counters into parallel arrays of key
     * index, amount consumed and amount produced, for fast runs over inventory vectors.
     */
    private static final class Recipe {
        final IPatternDetails pattern;
        final KeyCounter inputs;
        final KeyCounter outputs;

        int[] keys;
        long[] in;
        long[] out;

        Recipe(IPatternDetails pattern, KeyCounter inputs, KeyCounter outputs) {
            this.pattern = pattern;
            this.inputs = inputs;
            this.outputs = outputs;
        }

        /**
         * Lists input keys first, then output-only keys, so a key that is both consumed and
         * produced appears once with both amounts.
         */
        void compile(Map<AEKey, Integer> indices) {
            var recipeKeys = new ArrayList<AEKey>(inputs.keySet());
            for (var key : outputs.keySet()) {
                if (inputs.get(key) == 0) {
                    recipeKeys.add(key);
                }
            }
            keys = new int[recipeKeys.size()];
            in = new long[recipeKeys.size()];
            out = new long[recipeKeys.size()];
            for (var index = 0; index < recipeKeys.size(); index++) {
                keys[index] = indices.get(recipeKeys.get(index));
                in[index] = inputs.get(recipeKeys.get(index));
                out[index] = outputs.get(recipeKeys.get(index));
            }
        }

        /**
         * Largest batch count the inventory allows: the minimum of stock divided by per-batch need
         * over consumed keys. For example, 10 of a key needing 3 gives 3. It stays Long.MAX_VALUE
         * if nothing is consumed.
         */
        long runnable(long[] inventory) {
            var result = Long.MAX_VALUE;
            for (var index = 0; index < keys.length; index++) {
                if (in[index] > 0) {
                    result = Math.min(result, inventory[keys[index]] / in[index]);
                }
            }
            return result;
        }

        /**
         * Returns a new inventory after the given batches, subtracting consumption and adding
         * production per key, and leaves the argument unchanged. Null means a multiplication or
         * addition overflowed.
         */
        long @Nullable [] run(long[] inventory, long batches) {
            var result = inventory.clone();
            try {
                for (var index = 0; index < keys.length; index++) {
                    result[keys[index]] = Math.addExact(result[keys[index]] - Math.multiplyExact(in[index], batches),
                            Math.multiplyExact(out[index], batches));
                }
                return result;
            } catch (ArithmeticException overflow) {
                return null;
            }
        }
    }
}
