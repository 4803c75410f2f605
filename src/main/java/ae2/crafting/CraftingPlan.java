/*
 * Holds one crafting plan's fixed contents: the stock it uses, emits and lacks, and how many times
 * each pattern runs. Later stages attach mutable records to it: a dispatch order, per-pattern
 * input and remainder allocations, and the measured start stock. withContents builds a fresh plan
 * for changed counts and drops every record. finish keeps the records and replaces only the
 * planning time and player lines, so it must be called on the plan that already carries them.
 * Recursive reserve targets are worked out on first request and then kept, unless the constructor
 * was given them.
 */
package ae2.crafting;

import ae2.api.crafting.IPatternDetails;
import ae2.api.networking.crafting.ICraftingPlan;
import ae2.api.stacks.AEKey;
import ae2.api.stacks.GenericStack;
import ae2.api.stacks.KeyCounter;
import ae2.crafting.graph.CraftingGraphDisplaySnapshot;

import it.unimi.dsi.fastutil.objects.Object2LongLinkedOpenHashMap;
import it.unimi.dsi.fastutil.objects.Object2LongMap;
import it.unimi.dsi.fastutil.objects.Object2LongMaps;
import it.unimi.dsi.fastutil.objects.ObjectOpenHashSet;

import java.util.List;
import java.util.Map;

import net.minecraft.util.text.ITextComponent;

import org.jetbrains.annotations.Nullable;

/**
 * The planner's plan. Its contents are fixed; the replay, the execution cache and the pruner
 * record on it how it is dispatched (the order, cached or not), which inputs and returned
 * containers its crafts were allocated, and the least stock it needs at the start.
 */
public class CraftingPlan implements ICraftingPlan {
    private final GenericStack finalOutput;
    private final long bytes;
    private final boolean simulation;
    private final boolean multiplePaths;
    private final KeyCounter usedItems;
    private final KeyCounter emittedItems;
    private final KeyCounter missingItems;
    private final long calculationNanos;
    /**
     * Its key set is also the set of patterns that recursiveReserveTargets scans for made and
     * consumed keys.
     */
    private final Object2LongMap<IPatternDetails> patternTimes;
    @Nullable
    private final CraftingGraphDisplaySnapshot graph;
    private final List<ITextComponent> problems;
    @Nullable
    private KeyCounter recursiveReserveTargets;
    private final CraftingAttemptMetrics metrics;
    /**
     * Supplies the reserve amount and the network stock that recursiveReserveTargets reads.
     */
    private final CraftingCalculation calculation;

    /**
     * Defaults for a plan with nothing recorded yet: an empty order, empty allocations, and null
     * required items, meaning no replay has measured them.
     */
    private List<CraftingDispatchOrder.Batch> dispatchOrder = List.of();
    private boolean cachedDispatchOrder;
    private Map<IPatternDetails, KeyCounter> inputAllocations = Map.of();
    private Map<IPatternDetails, KeyCounter> remainderAllocations = Map.of();
    @Nullable
    private KeyCounter requiredItems;

    /**
     * @param bytes            storage the job needs on a crafting CPU
     * @param simulation       true when the plan lacks items and can only be shown, not started
     * @param multiplePaths    true when some key had several ways to be made
     * @param calculationNanos time the planner spent, 0 when not measured
     * @param graph            the display of the request graph, when the indexed path built it
     * @param problems         lines for the player about why the plan falls short
     * @param reserveTargets   stock that must remain after the plan, or null to derive it from the
     *                         calculation's recursive ingredient reserve
     */
    public CraftingPlan(GenericStack finalOutput, long bytes, boolean simulation, boolean multiplePaths,
            KeyCounter usedItems, KeyCounter emittedItems, KeyCounter missingItems, long calculationNanos,
            Object2LongMap<IPatternDetails> patternTimes, @Nullable CraftingGraphDisplaySnapshot graph,
            List<ITextComponent> problems, @Nullable KeyCounter reserveTargets, CraftingAttemptMetrics metrics,
            CraftingCalculation calculation) {
        this.finalOutput = finalOutput;
        this.bytes = bytes;
        this.simulation = simulation;
        this.multiplePaths = multiplePaths;
        this.usedItems = usedItems;
        this.emittedItems = emittedItems;
        this.missingItems = missingItems;
        this.calculationNanos = calculationNanos;
        this.patternTimes = patternTimes;
        this.graph = graph;
        this.problems = List.copyOf(problems);
        this.recursiveReserveTargets = reserveTargets;
        this.metrics = metrics;
        this.calculation = calculation;
    }

    /**
     * Skips zero entries so that a leftover zero never makes the copy non-empty; withContents
     * relies on this, because the emptiness of the missing copy decides simulation.
     */
    private static KeyCounter copy(KeyCounter counter) {
        var copy = KeyCounter.checked();
        for (var entry : counter) {
            if (entry.getLongValue() != 0) {
                copy.add(entry.getKey(), entry.getLongValue());
            }
        }
        return copy;
    }

    /**
     * The same request with other stock and craft counts. The counters are copied, so later
     * changes to the arguments do not reach the new plan; nothing recorded on this plan carries
     * over, and the request graph is dropped because it describes the old counts.
     */
    public CraftingPlan withContents(KeyCounter used, KeyCounter emitted, KeyCounter missing,
            Object2LongMap<IPatternDetails> patternTimes, CraftingCalculation calculation) {
        // Simulation is recomputed rather than kept: missing {A:0, B:3} copies to {B:3}, so the
        // plan is a simulation, while {A:0} alone copies to empty, so it is not.
        var missingCopy = copy(missing);
        return new CraftingPlan(this.finalOutput, this.bytes, !missingCopy.isEmpty(), this.multiplePaths,
                copy(used), copy(emitted), missingCopy, this.calculationNanos,
                new Object2LongLinkedOpenHashMap<>(patternTimes), null, this.problems,
                this.recursiveReserveTargets, this.metrics, calculation);
    }

    /**
     * The same plan with another planning time and player lines, keeping what was recorded.
     */
    CraftingPlan finish(long nanos, List<ITextComponent> lines) {
        // The counters and the pattern map are shared with this plan, not copied.
        var result = new CraftingPlan(this.finalOutput, this.bytes, this.simulation, this.multiplePaths,
                this.usedItems, this.emittedItems, this.missingItems, nanos, this.patternTimes, this.graph,
                lines, this.recursiveReserveTargets, this.metrics, this.calculation);
        // These fields are not constructor arguments, so they are carried by hand; a newly added
        // recorded field must be copied here too, or finish will silently drop it.
        result.dispatchOrder = this.dispatchOrder;
        result.cachedDispatchOrder = this.cachedDispatchOrder;
        result.inputAllocations = this.inputAllocations;
        result.remainderAllocations = this.remainderAllocations;
        result.requiredItems = this.requiredItems;
        return result;
    }

    @Override
    public GenericStack finalOutput() {
        return this.finalOutput;
    }

    @Override
    public Object2LongMap<IPatternDetails> patternTimes() {
        // Callers get a read-only view, but later changes to the backing map still show through
        // it.
        return Object2LongMaps.unmodifiable(this.patternTimes);
    }

    @Override
    public KeyCounter usedItems() {
        return this.usedItems;
    }

    @Override
    public KeyCounter emittedItems() {
        return this.emittedItems;
    }

    @Override
    public KeyCounter missingItems() {
        return this.missingItems;
    }

    public boolean simulation() {
        return this.simulation;
    }

    @Nullable
    public CraftingGraphDisplaySnapshot graph() {
        return this.graph;
    }

    /**
     * Lines for the player about the plan's shortfalls (for example a loop with no net output).
     */
    public List<ITextComponent> problems() {
        return this.problems;
    }

    /**
     * Stock that must still be in the network when the plan is done: of every key that the plan
     * both consumes and makes (a recursive ingredient), the calculation's reserve amount, at most
     * what the network holds.
     */
    public KeyCounter recursiveReserveTargets() {
        // The result is cached even when it is empty, so the scan runs at most once per plan.
        if (this.recursiveReserveTargets == null) {
            var targets = KeyCounter.checked();
            var reserve = this.calculation.getRecursiveIngredientReserveAmount();
            if (reserve > 0) {
                // The first pass collects every key any pattern outputs, so the second pass can
                // pick out inputs that are also made.
                var made = new ObjectOpenHashSet<AEKey>();
                for (var pattern : this.patternTimes.keySet()) {
                    for (var output : pattern.getOutputs()) {
                        made.add(output.what());
                    }
                }
                for (var pattern : this.patternTimes.keySet()) {
                    for (var input : pattern.getInputs()) {
                        // Every alternative of an input is checked, not only the first.
                        for (var option : input.possibleInputs()) {
                            var key = option.what();
                            // Testing for zero keeps a key that appears in several patterns from
                            // being handled twice.
                            if (made.contains(key) && targets.get(key) == 0) {
                                // With a reserve of 64 and 20 in the network, the target is 20;
                                // with 0 in the network the amount is 0 and the key is left out.
                                var amount = Math.min(reserve, this.calculation.getNetworkAmount(key));
                                if (amount > 0) {
                                    targets.set(key, amount);
                                }
                            }
                        }
                    }
                }
            }
            this.recursiveReserveTargets = targets;
        }
        return this.recursiveReserveTargets;
    }

    /**
     * The recorded dispatch order, whether the replay found it or the execution cache supplied
     * it; empty when the plan may be dispatched in any order.
     */
    public List<CraftingDispatchOrder.Batch> dispatchOrder() {
        return this.dispatchOrder;
    }

    /**
     * True when the dispatch order came from the execution cache.
     */
    public boolean hasCachedDispatchOrder() {
        return this.cachedDispatchOrder;
    }

    public Map<IPatternDetails, KeyCounter> inputAllocations() {
        return this.inputAllocations;
    }

    public Map<IPatternDetails, KeyCounter> remainderAllocations() {
        return this.remainderAllocations;
    }

    /**
     * The least stock per key the plan needs at its start, when a replay measured it.
     */
    @Nullable
    public KeyCounter requiredItems() {
        return this.requiredItems;
    }

    public void recordDispatchOrder(List<CraftingDispatchOrder.Batch> order) {
        // Copied so the caller may reuse its list; this also clears the flag that
        // recordCachedDispatchOrder sets.
        this.dispatchOrder = List.copyOf(order);
        this.cachedDispatchOrder = false;
    }

    /**
     * The cache's order is a shared packed view, kept as it is.
     */
    public void recordCachedDispatchOrder(List<CraftingDispatchOrder.Batch> order) {
        this.dispatchOrder = order;
        this.cachedDispatchOrder = true;
    }

    public void recordInputAllocations(Map<IPatternDetails, KeyCounter> allocations) {
        // Stored as given rather than copied, so later changes to this map show through
        // inputAllocations.
        this.inputAllocations = allocations;
    }

    public void recordRemainderAllocations(Map<IPatternDetails, KeyCounter> allocations) {
        // Also stored as given, so later changes show through remainderAllocations.
        this.remainderAllocations = allocations;
    }

    /**
     * Copied, because the replay hands over its live counter and callers change it afterwards.
     */
    public void recordRequiredItems(KeyCounter required) {
        // The copy also drops zero entries, which changes nothing for a reader, since an absent
        // key counts as zero.
        this.requiredItems = copy(required);
    }
}
