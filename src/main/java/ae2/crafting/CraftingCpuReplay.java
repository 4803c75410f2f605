/*
 * Simulates how a crafting CPU would work through a crafting plan, to decide whether the plan can
 * finish, how much starting stock it needs and what stock it lacks. A replay seeds a simulated
 * inventory from the plan's used, emitted and missing items plus any extra stock. It then runs
 * passes in which each unfinished pattern task takes its inputs once, possibly substituting fuzzy
 * variants, and adds its outputs and returned containers. To keep long plans tractable, identical
 * passes, repeatable single-task crafts and recurring windows of recent passes are multiplied out
 * in one step, and static processing plans are run group by group. On success the static entry
 * points write the recorded dispatch batches, input and remainder allocations and required stock
 * back into the plan.
 */
package ae2.crafting;

import ae2.api.config.Actionable;
import ae2.api.crafting.IAssemblerPattern;
import ae2.api.crafting.IPatternDetails;
import ae2.api.networking.crafting.ICraftingPlan;
import ae2.api.stacks.AEKey;
import ae2.api.stacks.AEKey2LongMap;
import ae2.api.stacks.AmountOverflowException;
import ae2.api.stacks.GenericStack;
import ae2.api.stacks.KeyAmounts;
import ae2.api.stacks.KeyCounter;
import ae2.core.localization.PlayerMessages;
import ae2.crafting.inv.ICraftingInventory;
import ae2.helpers.patternprovider.PseudoPatternDetails;
import ae2.util.CollectionLoops;

import com.google.common.math.LongMath;

import it.unimi.dsi.fastutil.ints.IntArrayList;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.objects.Object2LongMaps;
import it.unimi.dsi.fastutil.objects.Object2LongOpenHashMap;
import it.unimi.dsi.fastutil.objects.Object2ObjectLinkedOpenHashMap;
import it.unimi.dsi.fastutil.objects.Object2ObjectMap;
import it.unimi.dsi.fastutil.objects.Object2ObjectMaps;
import it.unimi.dsi.fastutil.objects.Object2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.objects.ObjectArrayList;
import it.unimi.dsi.fastutil.objects.ObjectLinkedOpenHashSet;
import it.unimi.dsi.fastutil.objects.ObjectOpenHashSet;
import it.unimi.dsi.fastutil.objects.Reference2IntMap;
import it.unimi.dsi.fastutil.objects.Reference2IntOpenHashMap;
import it.unimi.dsi.fastutil.objects.Reference2ObjectOpenHashMap;

import java.math.BigInteger;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.ObjLongConsumer;

import net.minecraft.world.World;

import org.jetbrains.annotations.Nullable;

/**
 * A replay instance serves one run: the constructor fills the inventory and task list, and run,
 * runComponents or balances then change the tasks' remaining counts and the inventory in place, so
 * every attempt builds a fresh instance.
 */
final class CraftingCpuReplay {
    /**
     * Pass cap used by run and runStaticComponent unless maximumPasses is lowered; hitting it in
     * run sets passLimitReached, which lacking turns into a replay-limit failure.
     */
    private static final int MAX_PASSES = 1_000_000;
    /**
     * Number of times lacking may grow its extra stock and replay before it gives up with a
     * shortage-resolution failure.
     */
    private static final int MAX_SHORTAGE_ATTEMPTS = 1024;

    private final World level;
    private final CraftingCalculation calculation;

    /**
     * Simulated stock: it starts as the plan's used, emitted and missing items plus the caller's
     * extra stock, and every simulated craft subtracts inputs from it and adds outputs and
     * containers.
     */
    private final AEKey2LongMap inventory = new AEKey2LongMap.CheckedOpenHashMap();
    /**
     * Unfinished tasks in visiting order; run and runStaticComponent compact it between passes so
     * finished tasks drop out.
     */
    private final ObjectArrayList<Task> tasks;
    /**
     * Backing array of tasks, captured once; the list is afterwards only shrunk in place through
     * set and size, so this array keeps backing it.
     */
    private final Object[] taskElements;
    /**
     * Every task in its fixed creation order; a task's index here is the id used by patternIds,
     * windowTaskGroups, WindowCounts and StaticWakeups, and it does not change when tasks is
     * compacted.
     */
    private final Task[] indexedTasks;
    /**
     * Maps each pattern to its index in indexedTasks; an unknown pattern yields -1.
     */
    private final Reference2IntOpenHashMap<IPatternDetails> patternIds = new Reference2IntOpenHashMap<>();
    /**
     * For each task id, the window group it belongs to, or null when the task was not active in
     * the kept passes; summarizeWindow filters steps by comparing against this entry.
     */
    private final WindowGroup[] windowTaskGroups;
    /**
     * Reusable sparse accumulator of crafts per task id, shared by summarizeWindow and
     * repeatWindow; each use clears it first and freezes it into a new WindowCounts.
     */
    private final WindowCounts.Builder countScratch;

    /**
     * Cache of each input's options, the encoded stacks followed by known fuzzy variants; index
     * clears it whenever a group gains a key.
     */
    private final Reference2ObjectOpenHashMap<IPatternDetails.IInput, ObjectArrayList<GenericStack>> candidates = new Reference2ObjectOpenHashMap<>();

    /**
     * Per pattern, the containers its crafts returned so far, handed to the plan by
     * recordAllocations.
     */
    private final Map<IPatternDetails, KeyCounter> remainderAllocations = new Object2ObjectOpenHashMap<>();
    /**
     * Known keys grouped by primary key; these groups supply the fuzzy substitutes offered by
     * candidates and by the assembler view.
     */
    private final Object2ObjectOpenHashMap<Object, ObjectArrayList<AEKey>> keysByGroup = new Object2ObjectOpenHashMap<>();
    /**
     * Largest amount of each key drawn from the initial stock at any point; require updates it
     * only while initialInventory is set, and requiredStock returns it.
     */
    private final KeyCounter required = KeyCounter.checked();
    /**
     * Within the current pass, the largest amount of each key a single take needed beyond what the
     * pass had already produced; repeatPass sizes its repeats with it.
     */
    private final KeyCounter passRequired = KeyCounter.checked();

    /**
     * Batches of steps in execution order; addDispatchBatch merges consecutive batches with the
     * same steps.
     */
    private final List<CraftingDispatchOrder.Batch> dispatchOrder = new ObjectArrayList<>();
    /**
     * Reservation and cycle information over all patterns, computed from each task's live
     * remaining count.
     */
    private final CraftingSeedReservations seeds;

    /**
     * The most recent passes, at most 64, kept for window repetition; run stores only the steps of
     * cyclic patterns, runStaticComponent every step.
     */
    private final ObjectArrayList<ReplayPass> recentPasses = new ObjectArrayList<>();
    /**
     * Patterns that were active when window groups were last computed; repeatWindow rebuilds the
     * groups only when this set changes.
     */
    private final ObjectOpenHashSet<IPatternDetails> windowActive = new ObjectOpenHashSet<>();
    private final Object2ObjectMap<IPatternDetails, Object> windowGroups = new Object2ObjectOpenHashMap<>();
    /**
     * Material index shared by every flow of this replay, so flow key arrays are positions in
     * flowIndex.keys.
     */
    private final CraftingFlow.Index flowIndex = new CraftingFlow.Index();
    private final CraftingFlow.Builder flowScratch = new CraftingFlow.Builder(flowIndex);

    /**
     * Steps of one pass together with each step's task id, resolved once so window code can filter
     * by group without map lookups; summaries caches the window summaries ending at this pass, per
     * group and level.
     */
    private static final class ReplayPass {
        final ObjectArrayList<CraftingDispatchOrder.Step> steps;
        final Object2ObjectMap<Object, WindowSummary[]> summaries = new Object2ObjectOpenHashMap<>();
        final int[] taskIds;

        ReplayPass(ObjectArrayList<CraftingDispatchOrder.Step> steps, Reference2IntMap<IPatternDetails> ids) {
            this.steps = steps;
            var size = steps.size();
            this.taskIds = new int[size];
            Object[] elements = steps.elements();
            for (var i = 0; i < size; i++) {
                this.taskIds[i] = ids.getInt(((CraftingDispatchOrder.Step) elements[i]).pattern());
            }
        }
    }

    /**
     * Node of a power-of-two window of passes for one group: a leaf holds the group's steps of a
     * single pass, an inner node joins the older left half with the newer right half, and flow is
     * null when summing the window overflowed.
     */
    private record WindowSummary(
            WindowCounts counts,
            @Nullable CraftingFlow flow,
            @Nullable WindowSummary left,
            @Nullable WindowSummary right,
            @Nullable ObjectArrayList<CraftingDispatchOrder.Step> steps) {
        /**
         * Writes the window's steps oldest first, by visiting the left half before the right half.
         */
        void appendSteps(ObjectArrayList<CraftingDispatchOrder.Step> target) {
            if (steps != null) {
                target.addAll(steps);
            } else {
                left.appendSteps(target);
                right.appendSteps(target);
            }
        }
    }

    /**
     * Crafts per task id in a window, as parallel arrays whose ids are sorted ascending without
     * duplicates; contains and merge rely on that order.
     */
    private record WindowCounts(int[] ids, long[] amounts) {
        /**
         * Merges two sorted count sets in two sweeps: the first only counts the size of the union,
         * the second fills it and sums amounts of shared ids. For example ids [1,3] with amounts
         * [2,5] and ids [3,4] with [1,1] give ids [1,3,4] with [2,6,1]; Math.addExact throws
         * ArithmeticException if a sum overflows.
         */
        static WindowCounts merge(WindowCounts a, WindowCounts b) {
            int x = 0, y = 0, size = 0;
            while (x < a.ids.length || y < b.ids.length) {
                if (y == b.ids.length || x < a.ids.length && a.ids[x] < b.ids[y]) {
                    x++;
                } else if (x == a.ids.length || b.ids[y] < a.ids[x]) {
                    y++;
                } else {
                    x++;
                    y++;
                }
                size++;
            }
            var ids = new int[size];
            var amounts = new long[size];
            int i = 0;
            x = 0;
            y = 0;
            for (; i < size; i++) {
                // Once one side is used up the other side's next id is taken; otherwise the
                // smaller head id, which may be present on both sides and is then consumed from
                // both.
                int id = y == b.ids.length ? a.ids[x]
                        : x == a.ids.length ? b.ids[y]
                        : Math.min(a.ids[x], b.ids[y]);
                long left = x < a.ids.length && a.ids[x] == id ? a.amounts[x++] : 0;
                long right = y < b.ids.length && b.ids[y] == id ? b.amounts[y++] : 0;
                ids[i] = id;
                amounts[i] = Math.addExact(left, right);
            }
            return new WindowCounts(ids, amounts);
        }

        boolean contains(int id) {
            return Arrays.binarySearch(ids, id) >= 0;
        }

        /**
         * Accumulates amounts per id without clearing arrays between uses: a value counts only if
         * its stamp equals the current epoch, and touched lists the ids seen since the last clear.
         */
        static final class Builder {
            final long[] values;
            final int[] stamps;
            final int[] touched;
            int epoch = 1;
            int size;

            Builder(int size) {
                this.values = new long[size];
                this.stamps = new int[size];
                this.touched = new int[size];
            }

            /**
             * Clearing only moves to a new epoch; when the counter wraps to zero the stamps are
             * wiped so a stale stamp cannot match the new epoch.
             */
            void clear() {
                size = 0;
                if (++epoch == 0) {
                    Arrays.fill(stamps, 0);
                    epoch = 1;
                }
            }

            /**
             * The first add of an id in an epoch resets its value and records the id in touched;
             * later adds accumulate with an overflow check.
             */
            void add(int id, long crafts) {
                if (stamps[id] != epoch) {
                    stamps[id] = epoch;
                    touched[size++] = id;
                    values[id] = 0;
                }
                values[id] = Math.addExact(values[id], crafts);
            }

            /**
             * Sorting the touched ids gives the ascending order that WindowCounts requires.
             */
            WindowCounts freeze() {
                var ids = Arrays.copyOf(touched, size);
                Arrays.sort(ids);
                var amounts = new long[size];
                for (var i = 0; i < size; i++) {
                    amounts[i] = values[ids[i]];
                }
                return new WindowCounts(ids, amounts);
            }
        }
    }

    /**
     * Every task keyed by pattern, finished ones included; unlike tasks it is never compacted.
     */
    private final Map<IPatternDetails, Task> allTasks;
    /**
     * Net change of each key during the current pass, including batched crafts.
     */
    private AEKey2LongMap passDelta;
    /**
     * Total amount of each key taken during the current pass.
     */
    private AEKey2LongMap passTaken;
    /**
     * Scratch maps reused by every takeOnce call and by shortages, so a Taken result is only valid
     * until the next take.
     */
    private AEKey2LongMap takenKeys;
    private AEKey2LongMap takenContainers;
    /**
     * The single Taken object returned by takeOnce, wrapping the two scratch maps.
     */
    private Taken taken;
    /**
     * Largest reservation any task respected for each key during this pass; repeatPass leaves that
     * much untouched.
     */
    private AEKey2LongMap passReserve;
    /**
     * Scratch map for the per-craft change computed in repeatIndependentCycle.
     */
    private AEKey2LongMap batchDelta;
    /**
     * Actual inputs consumed per pattern, created only for tasks whose crafts deviated from their
     * encoded inputs or were batched by the assembler path.
     */
    private Object2ObjectOpenHashMap<IPatternDetails, KeyCounter> inputAllocations;
    /**
     * Whether repeatIndependentCycle may batch crafts; run turns it off for a conservative replay.
     */
    private boolean independentCycleBatches;
    /**
     * Snapshot of the stock at the start of run; while it is null require does nothing, so
     * required is only tracked when stock is being recorded or an assembler pattern is present.
     */
    private AEKey2LongMap initialInventory;
    private boolean passLimitReached;
    /**
     * Pass limit for this replay; a static component sub-replay lowers it.
     */
    private int maximumPasses = MAX_PASSES;
    /**
     * Marks a sub-replay of one multi-pattern group built by runComponents; run then hands over to
     * runStaticComponent.
     */
    private boolean staticComponent;
    /**
     * Steps of the current pass, collected while a dispatch order or a window is being recorded.
     */
    private ObjectArrayList<CraftingDispatchOrder.Step> passOrder;
    private boolean recordDispatchOrder;
    private boolean completed;
    /**
     * A conservative replay does not batch single-task crafts, because run sets
     * independentCycleBatches to false.
     */
    private boolean conservative;
    /**
     * Stays true only while every craft took exactly its encoded inputs and none came from an
     * assembler result; once false, execute may rerun conservatively and recordAllocations drops
     * the dispatch order.
     */
    private boolean exactCertificate = true;

    /**
     * Window groups keyed by their member set, so a group whose membership is unchanged keeps the
     * same object and with it the summaries cached under it.
     */
    private Object2ObjectMap<ObjectOpenHashSet<IPatternDetails>, WindowGroup> windowComponents = new Object2ObjectOpenHashMap<>();

    /**
     * Fills the inventory, creates one task per pattern with its planned craft count, and indexes
     * every key that may appear: stock, outputs, every input option and its remainder.
     */
    private CraftingCpuReplay(CraftingCalculation calculation, ICraftingPlan plan, KeyCounter extra) {
        this.calculation = calculation;
        this.level = calculation.getLevel();

        var addToInventory = (ObjLongConsumer<AEKey>) inventory::addTo;
        plan.usedItems().forEach(addToInventory);
        plan.emittedItems().forEach(addToInventory);
        plan.missingItems().forEach(addToInventory);
        extra.forEach(addToInventory);

        var taskMap = new Object2ObjectOpenHashMap<IPatternDetails, Task>();
        var patternTimes = Object2LongMaps.fastIterator(plan.patternTimes());
        while (patternTimes.hasNext()) {
            var entry = patternTimes.next();
            taskMap.put(entry.getKey(), new Task(entry.getKey(), entry.getLongValue()));
        }
        allTasks = taskMap;

        tasks = new ObjectArrayList<>(taskMap.values());
        taskElements = tasks.elements();
        indexedTasks = tasks.toArray(Task[]::new);
        patternIds.defaultReturnValue(-1);
        for (var i = 0; i < indexedTasks.length; i++) {
            patternIds.put(indexedTasks[i].pattern, i);
        }
        windowTaskGroups = new WindowGroup[indexedTasks.length];
        countScratch = new WindowCounts.Builder(indexedTasks.length);
        // Reservations read remaining through the task map, so they follow the tasks' live counts
        // as the replay advances.
        seeds = new CraftingSeedReservations(taskMap.keySet(), pattern -> taskMap.get(pattern).remaining);

        // Indexing every key here fills keysByGroup before candidates caches any option list.
        for (var key : inventory.keySet()) {
            index(key);
        }
        for (var i = 0; i < tasks.size(); i++) {
            var task = (Task) taskElements[i];
            for (var output = 0; output < task.outputCount; output++) {
                var outputStack = (GenericStack) task.outputs[output];
                index(outputStack.what());
            }
            for (var input : task.inputs) {
                for (var template : input.possibleInputs()) {
                    index(template.what());
                    var remainder = input.getRemainingKey(template.what());
                    if (remainder != null) {
                        index(remainder);
                    }
                }
            }
        }
        // execute overrides this default for the replays it runs.
        recordDispatchOrder = needsDispatchOrder(plan.finalOutput().what());
    }

    /**
     * Wakeup sets for the static component replay: a task is visited in a pass only when it is
     * marked, and a change to a material marks the tasks whose flow touches it. One bitset holds
     * the tasks to visit in this pass, the other those for the next pass.
     */
    private final class StaticWakeups {
        private final int[][] watchers;
        private long[] current;
        private long[] following;

        /**
         * Builds, for each material index, the ids of tasks whose flow mentions that material, and
         * allocates one bit per task rounded up to whole 64-bit words.
         */
        StaticWakeups(int materials) {
            var lists = new IntArrayList[materials];
            for (var i = 0; i < indexedTasks.length; i++) {
                for (var key : indexedTasks[i].flow.keys) {
                    if (lists[key] == null) lists[key] = new IntArrayList();
                    lists[key].add(i);
                }
            }
            watchers = new int[materials][];
            for (var i = 0; i < materials; i++) {
                watchers[i] = lists[i] == null ? new int[0] : lists[i].toIntArray();
            }
            current = new long[indexedTasks.length + 63 >>> 6];
            following = new long[current.length];
            reset();
        }

        /**
         * Marks every unfinished task for the current pass and clears the next-pass set.
         */
        void reset() {
            Arrays.fill(current, 0);
            Arrays.fill(following, 0);
            for (var i = 0; i < indexedTasks.length; i++) {
                if (indexedTasks[i].remaining > 0) {
                    // A long shift uses only the low six bits of its distance, so this sets bit i
                    // within its word.
                    current[i >>> 6] |= 1L << i;
                }
            }
        }

        /**
         * Returns and clears the lowest marked task id above previous, or -1 when none is left;
         * starting from -1 walks the whole set. For example previous 63 starts at word 1, and the
         * shift by 64 masks nothing since only its low six bits count.
         */
        int takeAfter(int previous) {
            var first = previous + 1;
            var word = first >>> 6;
            if (word >= current.length) return -1;
            var bits = current[word] & -1L << first;
            while (bits == 0) {
                word++;
                if (word == current.length) return -1;
                bits = current[word];
            }
            var id = (word << 6) + Long.numberOfTrailingZeros(bits);
            current[word] &= ~(1L << id);
            return id;
        }

        /**
         * Tasks after the cursor are still ahead in this pass and are marked in the current set;
         * tasks at or before it are deferred to the next pass.
         */
        void changed(int material, int cursor) {
            for (var task : watchers[material]) {
                if (indexedTasks[task].remaining > 0) {
                    if (task > cursor) current[task >>> 6] |= 1L << task;
                    else next(task);
                }
            }
        }

        void next(int task) {
            following[task >>> 6] |= 1L << task;
        }

        /**
         * Moves the next-pass marks into the current set by swapping arrays, then empties the new
         * next-pass set.
         */
        void advance() {
            var old = current;
            current = following;
            following = old;
            Arrays.fill(following, 0);
        }
    }

    private static CraftingFlow emptyFlow() {
        return CraftingFlow.EMPTY;
    }

    /**
     * Checks feasibility by the cheapest means first: a negative overall balance fails at once, a
     * plan with a fixed dispatch order is replayed in that order, a cache hit succeeds, an
     * order-free plan is checked by totals, and only otherwise is a full replay run. A successful
     * full replay stores its allocations and is remembered in the cache.
     */
    static boolean runs(ICraftingPlan plan, CraftingCalculation calculation) throws InterruptedException {
        calculation.handlePausing();
        // A null result means the balance could not be computed for this plan, which does not fail
        // it here.
        var deficits = materialDeficits(plan);
        if (deficits != null && !deficits.isEmpty()) {
            return false;
        }
        var order = CraftingDispatchOrder.forPlan(plan);
        if (!order.isEmpty()) {
            return CraftingOrderReplay.requiredStock(plan, order, calculation) != null;
        }
        var cache = calculation.executionCache();
        if (cache != null && plan instanceof CraftingPlan concrete && cache.apply(concrete, calculation)) {
            return true;
        }

        var replay = new CraftingCpuReplay(calculation, plan, KeyCounter.checked());
        // For order-free plans the aggregate balance is used instead of a pass replay.
        if (replay.orderFree()) {
            return replay.balances(plan);
        }
        replay = execute(plan, calculation, KeyCounter.checked(), false);
        // A completed replay can still hold less than the requested output, so coverage is checked
        // separately.
        var runs = replay.completed && replay.coversOutput(plan);
        if (runs) {
            replay.recordAllocations(plan);
            if (cache != null && plan instanceof CraftingPlan concrete) {
                cache.remember(concrete, calculation);
            }
        }
        return runs;
    }

    /**
     * Replays while tracking the stock drawn from the start and returns that high-water mark, or
     * null if the plan cannot complete and cover its output.
     */
    @Nullable
    static KeyCounter requiredStock(ICraftingPlan plan, CraftingCalculation calculation) throws InterruptedException {
        calculation.handlePausing();
        var order = CraftingDispatchOrder.forPlan(plan);
        if (!order.isEmpty()) {
            return CraftingOrderReplay.requiredStock(plan, order, calculation);
        }
        var replay = execute(plan, calculation, KeyCounter.checked(), true);
        if (replay.completed && replay.coversOutput(plan)) {
            replay.recordAllocations(plan);
            return replay.required;
        }
        return null;
    }

    /**
     * Accepts a plan only if each pattern has exactly one output and each assembler pattern
     * simulates to a fixed result without remainders.
     */
    static boolean validatesNativeRecipes(ICraftingPlan plan, CraftingCalculation calculation) throws InterruptedException {
        for (var pattern : plan.patternTimes().keySet()) {
            if (pattern.getOutputs().size() != 1) return false;
            if (pattern instanceof IAssemblerPattern assembler) {
                calculation.handlePausing();
                if (!calculation.assemblerSimulation(assembler).hasFixedResultWithoutRemainders()) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Finds extra stock that lets the plan complete by repeated replays: it starts from the
     * balance deficits, then after each failed replay adds the reported shortages, or, when the
     * replay completed but fell short of the final output, adds the missing output amount itself.
     * For example a completed replay holding 7 of a requested 10 adds 3 of the output and tries
     * again.
     */
    static KeyCounter lacking(ICraftingPlan plan, CraftingCalculation calculation) throws InterruptedException {
        var extra = KeyCounter.checked();
        var deficits = materialDeficits(plan);
        if (deficits != null) {
            extra.addAll(deficits);
        }
        for (var attempt = 0; attempt < MAX_SHORTAGE_ATTEMPTS; attempt++) {
            calculation.handlePausing();
            var replay = execute(plan, calculation, extra, false);
            if (replay.completed) {
                var output = plan.finalOutput();
                var missing = output.amount() - replay.inventory.getLong(output.what());
                if (missing <= 0) {
                    replay.recordAllocations(plan);
                    return extra;
                }
                extra.add(output.what(), missing);
            } else {
                // A replay that ran out of passes is reported as such rather than as a shortage.
                if (replay.passLimitReached) {
                    throw CraftingCalculationFailure.withDetails(
                            PlayerMessages.CraftingReplayLimit,
                            plan.finalOutput().what().getDisplayName().func_150259_f(),
                            Long.toString(plan.finalOutput().amount()),
                            Integer.toString(MAX_PASSES));
                }
                var shortages = replay.shortages();
                // Unfinished tasks without any shortage mean the replay stalled for another
                // reason, reported with the first pending task's output and remaining count.
                if (shortages.isEmpty()) {
                    var pending = CollectionLoops.findFirst(replay.tasks, task -> task.remaining > 0).orElseThrow();
                    throw CraftingCalculationFailure.withDetails(
                            PlayerMessages.CraftingRecipeStalled,
                            plan.finalOutput().what().getDisplayName().func_150259_f(),
                            Long.toString(plan.finalOutput().amount()),
                            pending.pattern.getPrimaryOutput().what().getDisplayName().func_150259_f(),
                            Long.toString(pending.remaining));
                }
                extra.addAll(shortages);
            }
        }
        throw CraftingCalculationFailure.withDetails(
                PlayerMessages.CraftingShortageResolutionLimit,
                plan.finalOutput().what().getDisplayName().func_150259_f(),
                Long.toString(plan.finalOutput().amount()),
                Integer.toString(MAX_SHORTAGE_ATTEMPTS));
    }

    /**
     * Totals every key over the whole plan with BigInteger so large counts cannot overflow: stock,
     * pattern outputs and remainders are added, encoded inputs of single-option inputs are
     * subtracted, and the final output is subtracted. It returns the keys left negative with their
     * shortfall, or null when any pattern is an assembler or pseudo pattern.
     */
    @Nullable
    static KeyCounter materialDeficits(ICraftingPlan plan) {
        var balance = new Object2ObjectOpenHashMap<AEKey, BigInteger>();
        for (var counter : List.of(plan.usedItems(), plan.missingItems(), plan.emittedItems())) {
            counter.forEach((key, amount) -> balance.merge(key, BigInteger.valueOf(amount), BigInteger::add));
        }
        var patternTimes = Object2LongMaps.fastIterator(plan.patternTimes());
        while (patternTimes.hasNext()) {
            var entry = patternTimes.next();
            var pattern = entry.getKey();
            if (pattern instanceof IAssemblerPattern || PseudoPatternDetails.isPseudo(pattern)) return null;
            var times = BigInteger.valueOf(entry.getLongValue());
            for (var input : pattern.getInputs()) {
                // For an input without exactly one option, consumption is left out of the balance;
                // each distinct remainder key its options could return is credited once for the
                // input.
                if (input.possibleInputs().length != 1) {
                    var possibleReturns = new ObjectOpenHashSet<AEKey>();
                    for (var option : input.possibleInputs()) {
                        var returned = input.getRemainingKey(option.what());
                        if (returned != null && possibleReturns.add(returned)) {
                            balance.merge(returned, BigInteger.valueOf(input.getMultiplier()).multiply(times), BigInteger::add);
                        }
                    }
                    continue;
                }
                var first = input.possibleInputs()[0];
                // Consumption is option amount times multiplier times crafts; for example 2 per
                // template, multiplier 3 and 5 crafts subtract 30.
                var amount = BigInteger.valueOf(first.amount()).multiply(BigInteger.valueOf(input.getMultiplier())).multiply(times);
                balance.merge(first.what(), amount.negate(), BigInteger::add);
                var remaining = input.getRemainingKey(first.what());
                if (remaining != null) {
                    // A remainder comes back once per template, hence multiplier times crafts.
                    balance.merge(remaining, BigInteger.valueOf(input.getMultiplier()).multiply(times), BigInteger::add);
                }
            }
            for (var output : pattern.getOutputs()) {
                balance.merge(output.what(), BigInteger.valueOf(output.amount()).multiply(times), BigInteger::add);
            }
        }
        balance.merge(plan.finalOutput().what(), BigInteger.valueOf(plan.finalOutput().amount()).negate(), BigInteger::add);
        var result = KeyCounter.checked();
        var it = Object2ObjectMaps.fastIterator(balance);
        while (it.hasNext()) {
            var entry = it.next();
            if (entry.getValue().signum() < 0) {
                // longValueExact throws ArithmeticException if a shortfall exceeds the long range.
                result.add(entry.getKey(), entry.getValue().negate().longValueExact());
            }
        }
        return result;
    }

    /**
     * Adds the encoded consumption of the given crafts, counting each input as its first option:
     * crafts times multiplier times option amount. Inputs without options are skipped and a
     * non-positive craft count adds nothing.
     */
    private static void addEncodedInputs(Task task, KeyCounter consumed, long crafts) {
        if (crafts <= 0) return;
        for (var input : task.inputs) {
            var possible = input.possibleInputs();
            if (possible.length == 0) continue;
            consumed.add(
                    possible[0].what(),
                    KeyAmounts.multiply(
                            possible[0].what(),
                            crafts,
                            KeyAmounts.multiply(possible[0].what(), input.getMultiplier(), possible[0].amount())));
        }
    }

    /**
     * Picks the replay strategy: a static processing plan is first tried group by group, falling
     * back to the pass replay when that fails or overflows. A pass replay that recorded a dispatch
     * order but had inexact crafts is discarded and run again conservatively without one.
     */
    private static CraftingCpuReplay execute(
            ICraftingPlan plan,
            CraftingCalculation calculation,
            KeyCounter extra,
            boolean recordRequiredStock) throws InterruptedException {
        // The group path records no required stock, so it is skipped when stock must be recorded.
        if (!recordRequiredStock && plan instanceof CraftingPlan concrete && staticProcessingPlan(plan)) {
            var candidate = new CraftingCpuReplay(calculation, plan, extra);
            // An ArithmeticException from an overflowing amount abandons only this path, and the
            // pass replay below runs instead.
            try {
                if (candidate.runComponents(concrete)) {
                    candidate.completed = true;
                    return candidate;
                }
            } catch (ArithmeticException ignored) {
            }
        }
        var replay = new CraftingCpuReplay(calculation, plan, extra);
        // A dispatch order is recorded only when no pattern is an assembler or pseudo pattern.
        replay.recordDispatchOrder = CollectionLoops.noneMatch(
                plan.patternTimes().keySet(),
                pattern -> pattern instanceof IAssemblerPattern || PseudoPatternDetails.isPseudo(pattern));
        replay.completed = replay.run(recordRequiredStock);
        if (!replay.exactCertificate && replay.recordDispatchOrder) {
            // The conservative rerun disables single-task batching and order recording; its result
            // replaces the first replay.
            var fair = new CraftingCpuReplay(calculation, plan, extra);
            fair.conservative = true;
            fair.recordDispatchOrder = false;
            fair.completed = fair.run(recordRequiredStock);
            return fair;
        }
        return replay;
    }

    /**
     * Qualifies a plan for the group path only if every pattern supports static execution and is
     * neither an assembler nor a pseudo pattern, each input has exactly one option with positive
     * amount and multiplier and no remainder, and every output amount is positive.
     */
    private static boolean staticProcessingPlan(ICraftingPlan plan) {
        var patternTimes = Object2LongMaps.fastIterator(plan.patternTimes());
        while (patternTimes.hasNext()) {
            var pattern = patternTimes.next().getKey();
            if (!pattern.supportsStaticExecution()
                    || pattern instanceof IAssemblerPattern
                    || PseudoPatternDetails.isPseudo(pattern)) {
                return false;
            }
            for (var input : pattern.getInputs()) {
                var options = input.possibleInputs();
                if (options.length != 1
                        || options[0].amount() <= 0
                        || input.getMultiplier() <= 0
                        || input.getRemainingKey(options[0].what()) != null) {
                    return false;
                }
            }
            if (CollectionLoops.anyMatch(pattern.getOutputs(), output -> output.amount() <= 0)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Tells whether a step must start a new parallel batch: it reads a key produced by the batch,
     * or produces a key the batch reads. Only each input's first option is read, which
     * staticProcessingPlan makes its sole option.
     */
    private static boolean conflicts(IPatternDetails pattern, ObjectOpenHashSet<AEKey> inputs, ObjectOpenHashSet<AEKey> outputs) {
        for (var input : pattern.getInputs()) {
            if (outputs.contains(input.possibleInputs()[0].what())) {
                return true;
            }
        }
        return CollectionLoops.anyMatch(pattern.getOutputs(), output -> inputs.contains(output.what()));
    }

    private CraftingFlow flow(IPatternDetails pattern) {
        return flow(allTasks.get(pattern));
    }

    /**
     * Returns the task's per-craft flow, built once: the calculation's precomputed structure is
     * used when present, otherwise the flow is derived from each input's first option. Delta is
     * outputs minus inputs plus remainders and peak is what one craft needs on hand; one template
     * of 4 with multiplier 1 and a remainder gives -4 for the input, +1 for the remainder and a
     * peak of 4.
     */
    private CraftingFlow flow(Task task) {
        if (task.flow != null) {
            return task.flow;
        }
        var pattern = task.pattern;
        var structure = calculation.patternStructure(pattern);
        if (structure != null) {
            return task.flow = CraftingFlow.of(flowIndex, structure.delta, structure.inputs);
        }
        var delta = new AEKey2LongMap.CheckedOpenHashMap();
        var peak = KeyCounter.checked();
        for (var input : pattern.getInputs()) {
            var first = input.possibleInputs()[0];
            var amount = KeyAmounts.multiply(first.what(), first.amount(), input.getMultiplier());
            peak.add(first.what(), amount);
            delta.addTo(first.what(), -amount);
            var returned = input.getRemainingKey(first.what());
            if (returned != null) delta.addTo(returned, input.getMultiplier());
        }
        CollectionLoops.forEach(pattern.getOutputs(), output -> delta.addTo(output.what(), output.amount()));
        return task.flow = CraftingFlow.of(flowIndex, delta, peak);
    }

    private CraftingFlow appendFlow(CraftingFlow target, CraftingFlow next, long times) {
        return CraftingFlow.append(flowIndex, target, next, times);
    }

    /**
     * Summarizes the last 2^level passes ending at index end for one group, memoised in the pass
     * object at end. Level 0 filters that single pass to the group's steps; a higher level joins
     * the cached summaries of its two halves. The seven slots cover windows of 1 to 64 passes,
     * matching the number of kept passes.
     */
    private WindowSummary summarizeWindow(int end, int level, Object component) {
        var pass = recentPasses.get(end);
        var levels = pass.summaries.computeIfAbsent(component, ignored -> new WindowSummary[7]);
        if (levels[level] != null) {
            return levels[level];
        }
        var combined = emptyFlow();
        WindowSummary left = null;
        WindowSummary right = null;
        ObjectArrayList<CraftingDispatchOrder.Step> steps = null;
        WindowCounts counts;
        if (level == 0) {
            steps = new ObjectArrayList<>();
            countScratch.clear();
            Object[] passElements = pass.steps.elements();
            for (int i = 0, size = pass.steps.size(); i < size; i++) {
                var step = (CraftingDispatchOrder.Step) passElements[i];
                var id = pass.taskIds[i];
                // Steps of tasks outside this group are left out of both the counts and the flow.
                if (windowTaskGroups[id] != component) continue;
                countScratch.add(id, step.crafts());
                steps.add(step);
            }
            counts = countScratch.freeze();
            try {
                flowScratch.clear();
                Object[] stepElements = steps.elements();
                for (int i = 0, stepCount = steps.size(); i < stepCount; i++) {
                    var step = (CraftingDispatchOrder.Step) stepElements[i];
                    flowScratch.append(flow(indexedTasks[patternIds.getInt(step.pattern())]), step.crafts());
                }
                combined = flowScratch.freeze();
            } catch (AmountOverflowException unusableUnfilteredWindow) {
                // Without a flow the window is rebuilt step by step when it is repeated.
                combined = null;
            }
        } else {
            // The left half ends 2^(level-1) passes earlier; for example level 2 at end 10 joins
            // the window of passes 7 and 8 with that of 9 and 10.
            left = summarizeWindow(end - (1 << level - 1), level - 1, component);
            right = summarizeWindow(end, level - 1, component);
            counts = WindowCounts.merge(left.counts, right.counts);
            // A half without a flow leaves the whole window without one, and repeatWindow then
            // rebuilds it from the steps.
            if (left.flow != null && right.flow != null) {
                try {
                    combined = appendFlow(combined, left.flow, 1);
                    combined = appendFlow(combined, right.flow, 1);
                } catch (AmountOverflowException unusableUnfilteredWindow) {
                    combined = null;
                }
            } else {
                combined = null;
            }
        }
        return levels[level] = new WindowSummary(counts, combined, left, right, steps);
    }

    /**
     * Looks for a run of recent passes that can be repeated, per group of active patterns, and
     * applies it many times at once. Groups are recomputed only when the set of active patterns
     * changes. For each group the longest power-of-two window is tried first and halved until one
     * can be repeated at least twice.
     */
    private void repeatWindow() {
        // Active means the pattern appears in a kept pass and its task still has crafts left; the
        // linked set keeps first-appearance order.
        var active = new ObjectLinkedOpenHashSet<IPatternDetails>();
        Object[] passElements = recentPasses.elements();
        int passCount = recentPasses.size();
        for (int p = 0; p < passCount; p++) {
            var pass = (ReplayPass) passElements[p];
            Object[] stepElements = pass.steps.elements();
            for (int i = 0, stepCount = pass.steps.size(); i < stepCount; i++) {
                var step = (CraftingDispatchOrder.Step) stepElements[i];
                if (indexedTasks[pass.taskIds[i]].remaining > 0) {
                    active.add(step.pattern());
                }
            }
        }
        if (!active.equals(windowActive)) {
            windowActive.clear();
            windowActive.addAll(active);

            windowGroups.clear();
            Arrays.fill(windowTaskGroups, null);
            // Cycle structure is computed over the active patterns only; a cyclic pattern joins
            // its cycle's component and any other pattern forms a group of its own.
            var windowSeeds = new CraftingSeedReservations(active, pattern -> allTasks.get(pattern).remaining);
            var members = new Object2ObjectOpenHashMap<Object, ObjectOpenHashSet<IPatternDetails>>();
            for (var pattern : active) {
                var component = windowSeeds.isCyclicPattern(pattern) ? windowSeeds.componentId(pattern) : pattern;
                members.computeIfAbsent(component, ignored -> new ObjectOpenHashSet<>()).add(pattern);
            }
            var nextComponents = new Object2ObjectOpenHashMap<ObjectOpenHashSet<IPatternDetails>, WindowGroup>();
            var componentEntries = Object2ObjectMaps.fastIterator(members);
            while (componentEntries.hasNext()) {
                var groupMembers = componentEntries.next().getValue();
                // Reusing the group object for an unchanged member set keeps the summaries cached
                // under it in use.
                var group = windowComponents.get(groupMembers);
                if (group == null) group = new WindowGroup();
                nextComponents.put(groupMembers, group);
                for (var pattern : groupMembers) {
                    windowGroups.put(pattern, group);
                    windowTaskGroups[patternIds.getInt(pattern)] = group;
                }
            }
            windowComponents = nextComponents;
        }
        // Groups are visited in the order their first pattern became active.
        var orderedGroups = new Object2ObjectLinkedOpenHashMap<IPatternDetails, Object>();
        for (var pattern : active) {
            orderedGroups.put(pattern, windowGroups.get(pattern));
        }
        var components = new ObjectLinkedOpenHashSet<>();
        var groupIt = Object2ObjectMaps.fastIterator(orderedGroups);
        while (groupIt.hasNext()) {
            components.add(groupIt.next().getValue());
        }
        for (var component : components) {
            // Window lengths are powers of two not exceeding the number of kept passes, longest
            // first; the first length that repeats ends the search for this group.
            lengths:
            for (int length = Integer.highestOneBit(passCount); length > 0; length /= 2) {
                var summary = summarizeWindow(
                        passCount - 1,
                        Integer.numberOfTrailingZeros(length),
                        component);
                var counts = summary.counts;
                // Drop tasks that cannot cover their crafts in this window.
                var limited = false;
                for (var i = 0; i < counts.ids.length; i++) {
                    // A task whose remaining crafts are fewer than the window asks for is dropped,
                    // and the window's flow must then be rebuilt from its steps.
                    if (indexedTasks[counts.ids[i]].remaining < counts.amounts[i]) {
                        limited = true;
                        break;
                    }
                }
                if (limited) {
                    countScratch.clear();
                    for (var i = 0; i < counts.ids.length; i++) {
                        if (indexedTasks[counts.ids[i]].remaining >= counts.amounts[i]) {
                            countScratch.add(counts.ids[i], counts.amounts[i]);
                        }
                    }
                    counts = countScratch.freeze();
                }
                if (counts.ids.length == 0) continue;
                var combined = summary.flow;
                ObjectArrayList<CraftingDispatchOrder.Step> steps = null;
                // Rebuilding sums only the kept tasks' steps over the last length passes, oldest
                // first.
                if (limited || combined == null) {
                    flowScratch.clear();
                    steps = new ObjectArrayList<>();
                    for (var i = passCount - length; i < passCount; i++) {
                        var pass = (ReplayPass) passElements[i];
                        Object[] stepElements = pass.steps.elements();
                        for (int j = 0, stepCount = pass.steps.size(); j < stepCount; j++) {
                            var step = (CraftingDispatchOrder.Step) stepElements[j];
                            var id = pass.taskIds[j];
                            if (!counts.contains(id)) continue;
                            try {
                                flowScratch.append(flow(indexedTasks[id]), step.crafts());
                            } catch (AmountOverflowException unusableFilteredWindow) {
                                // An overflowing window is skipped in favour of a shorter one.
                                continue lengths;
                            }
                            steps.add(step);
                        }
                    }
                    combined = flowScratch.freeze();
                }
                var delta = combined.delta;
                var peak = combined.peak;
                Object[] materials = flowIndex.keys.elements();
                long repeats = Long.MAX_VALUE;
                // Repeats are first bounded by each task's remaining crafts divided by its crafts
                // per window.
                for (var i = 0; i < counts.ids.length; i++) {
                    repeats = Math.min(repeats, indexedTasks[counts.ids[i]].remaining / counts.amounts[i]);
                }
                for (var j = 0; j < combined.keys.length; j++) {
                    var key = (AEKey) materials[combined.keys[j]];
                    var available = inventory.getLong(key);
                    // Stock below the window's peak means not even one repetition can start.
                    if (available < peak[j]) {
                        repeats = 0;
                        break;
                    }
                    var change = delta[j];
                    var capacity = Long.MAX_VALUE - available;
                    if (combined.rise[j] > capacity) {
                        repeats = 0;
                        break;
                    }
                    // A produced key bounds repeats so its stock cannot overflow: each full
                    // repetition adds change, and the last may still rise by rise on top, so
                    // (repeats - 1) * change + rise must fit in the spare capacity.
                    if (change > 0) {
                        repeats = Math.min(repeats, (capacity - combined.rise[j]) / change + 1);
                    }
                    // A consumed key bounds repeats by the stock above the peak that is not
                    // reserved for tasks outside the window; for example 100 held, a peak of 10,
                    // nothing reserved and a change of -15 allow 90 / 15 + 1 = 7 repetitions, the
                    // last starting with exactly 10.
                    if (change < 0) {
                        var guarded = seeds.reservedOutside(patternIds, counts.ids, key);
                        var spare = Math.max(0, available - peak[j] - guarded);
                        repeats = Math.min(repeats, spare / -change + 1);
                    }
                }
                // A single repetition gains nothing over an ordinary pass, and a count left at
                // Long.MAX_VALUE is skipped too.
                if (repeats <= 1 || repeats == Long.MAX_VALUE) continue;
                if (recordDispatchOrder) {
                    // When the window was not rebuilt its steps come from the summary tree.
                    if (steps == null) {
                        steps = new ObjectArrayList<>();
                        summary.appendSteps(steps);
                    }
                    addDispatchBatch(new CraftingDispatchOrder.Batch(steps, repeats, true));
                }
                // Required stock is the peak plus the net consumption of every repetition but the
                // last.
                for (var j = 0; j < combined.keys.length; j++) {
                    if (peak[j] <= 0) continue;
                    var key = (AEKey) materials[combined.keys[j]];
                    var consumed = delta[j] < 0 ? KeyAmounts.subtract(key, 0, delta[j]) : 0L;
                    require(key, KeyAmounts.add(key, peak[j], KeyAmounts.multiply(key, consumed, repeats - 1)));
                }
                for (var i = 0; i < counts.ids.length; i++) {
                    var task = indexedTasks[counts.ids[i]];
                    // Each task's crafts scale by the repeat count; multiplyExact throws on
                    // overflow.
                    var crafts = Math.multiplyExact(counts.amounts[i], repeats);
                    task.remaining -= crafts;
                    repeatRemainders(task, crafts);
                    if (task.consumed != null) addEncodedInputs(task, task.consumed, crafts);
                }
                for (var j = 0; j < combined.keys.length; j++) {
                    var key = (AEKey) materials[combined.keys[j]];
                    inventory.addTo(key, KeyAmounts.multiply(key, delta[j], repeats));
                }
                // At most one window is applied per group in a call.
                break;
            }
        }
    }

    /**
     * Appends a batch, or extends the last batch when it has the same ordered flag and equal
     * steps; for example a one-step pass followed by the same step repeated 5 times becomes one
     * batch repeated 6 times.
     */
    private void addDispatchBatch(CraftingDispatchOrder.Batch batch) {
        if (!dispatchOrder.isEmpty()) {
            var last = dispatchOrder.getLast();
            if (last.ordered() == batch.ordered() && last.steps().equals(batch.steps())) {
                dispatchOrder.set(
                        dispatchOrder.size() - 1,
                        new CraftingDispatchOrder.Batch(
                                last.steps(),
                                Math.addExact(last.repetitions(), batch.repetitions()),
                                last.ordered()));
                return;
            }
        }
        dispatchOrder.add(batch);
    }

    /**
     * Amount of key the task must leave untouched; replays that record a dispatch order use the
     * planning reservation.
     */
    private long reserved(Task task, AEKey key) {
        return recordDispatchOrder ? seeds.reservedForPlanning(task.pattern, key) : seeds.reserved(task.pattern, key);
    }

    /**
     * Gives the constructor's default for recording a dispatch order: true only with cycles of
     * several patterns when every task is a plain processing pattern whose inputs each have one
     * option, one candidate and no remainder, none being the final output. A task whose summed
     * output amounts exceed its summed input amounts, across all keys, also rules it out.
     */
    private boolean needsDispatchOrder(AEKey finalOutput) {
        if (!seeds.hasMultiPatternCycles()) return false;
        for (var i = 0; i < tasks.size(); i++) {
            var task = (Task) taskElements[i];
            if (task.pattern instanceof IAssemblerPattern || PseudoPatternDetails.isPseudo(task.pattern)) return false;
            var consumed = BigInteger.ZERO;
            var produced = BigInteger.ZERO;
            for (var input : task.inputs) {
                var possible = input.possibleInputs();
                if (possible.length != 1
                        || candidates(input).size() != 1
                        || input.getRemainingKey(possible[0].what()) != null
                        || possible[0].what().equals(finalOutput)) {
                    return false;
                }
                consumed = consumed.add(BigInteger.valueOf(possible[0].amount())
                        .multiply(BigInteger.valueOf(input.getMultiplier())));
            }
            for (var output = 0; output < task.outputCount; output++) {
                produced = produced.add(BigInteger.valueOf(((GenericStack) task.outputs[output]).amount()));
            }
            if (produced.compareTo(consumed) > 0) return false;
        }
        return true;
    }

    private boolean coversOutput(ICraftingPlan plan) {
        var output = plan.finalOutput();
        return inventory.getLong(output.what()) >= output.amount();
    }

    /**
     * Stores results only into a concrete plan: the dispatch order only if every craft was exact,
     * input allocations for tasks that deviated, remainder allocations, and required items only if
     * initial stock was tracked.
     */
    private void recordAllocations(ICraftingPlan plan) {
        if (plan instanceof CraftingPlan concrete) {
            concrete.recordDispatchOrder(exactCertificate ? dispatchOrder : List.of());
            concrete.recordInputAllocations(
                    inputAllocations == null ? Map.of() : inputAllocations);
            concrete.recordRemainderAllocations(remainderAllocations);
            if (initialInventory != null) {
                concrete.recordRequiredItems(required);
            }
        }
    }

    /**
     * Adds key to the group of its primary key; a new key clears every cached option list, since
     * an input whose option shares that primary key may now gain a substitute.
     */
    private void index(AEKey key) {
        var group = keysByGroup.computeIfAbsent(key.getPrimaryKey(), g -> new ObjectArrayList<>(1));
        if (!group.contains(key)) {
            group.add(key);
            candidates.clear();
        }
    }

    /**
     * Checks an order-free plan by totals, applying all remaining crafts at once to the inventory
     * itself: each input's first option is subtracted and each output added, scaled by the crafts.
     * The plan balances if no key goes negative and the final output is covered; the inventory is
     * left altered.
     */
    private boolean balances(ICraftingPlan plan) {
        var balance = inventory;
        for (var i = 0; i < tasks.size(); i++) {
            var task = (Task) taskElements[i];
            for (var input : task.inputs) {
                var possible = input.possibleInputs();
                if (possible.length == 0) continue;
                balance.addTo(possible[0].what(),
                        -KeyAmounts.multiply(
                                possible[0].what(),
                                KeyAmounts.multiply(
                                        possible[0].what(),
                                        possible[0].amount(),
                                        input.getMultiplier()),
                                task.remaining));
            }
            for (var output = 0; output < task.outputCount; output++) {
                var outputStack = (GenericStack) task.outputs[output];
                balance.addTo(
                        outputStack.what(),
                        KeyAmounts.multiply(outputStack.what(), outputStack.amount(), task.remaining));
            }
        }
        var values = balance.values().iterator();
        while (values.hasNext()) {
            if (values.nextLong() < 0) return false;
        }
        var output = plan.finalOutput();
        return balance.getLong(output.what()) >= output.amount();
    }

    /**
     * Treats the plan as order-free only with no cycles, no assembler allowing substitution,
     * inputs with at most one option and at most one candidate, no remainders, and assemblers that
     * simulate to a fixed result without remainders. The assembler simulations run in a second
     * loop, only after the cheaper checks pass for every task.
     */
    private boolean orderFree() {
        if (seeds.hasCycles()) return false;
        for (var i = 0; i < tasks.size(); i++) {
            var task = (Task) taskElements[i];
            var pattern = task.pattern;
            if (pattern instanceof IAssemblerPattern assembler && (assembler.canSubstitute() || assembler.canSubstituteFluids())) {
                return false;
            }
            for (var input : task.inputs) {
                var possible = input.possibleInputs();
                if (possible.length > 1 || candidates(input).size() > 1) {
                    return false;
                }
                if (possible.length == 1 && input.getRemainingKey(possible[0].what()) != null) {
                    return false;
                }
            }
        }
        for (var i = 0; i < tasks.size(); i++) {
            var task = (Task) taskElements[i];
            if (task.pattern instanceof IAssemblerPattern assembler
                    && !calculation.assemblerSimulation(assembler).hasFixedResultWithoutRemainders()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Runs the plan group by group in producer order. A single-pattern group is
     * applied as one batch; a group of several patterns is replayed as a static
     * component.
     */
    private boolean runComponents(CraftingPlan plan) throws InterruptedException {
        // Each input must have exactly one candidate, so a fuzzy substitute rules out this path.
        for (var i = 0; i < tasks.size(); i++) {
            var task = (Task) taskElements[i];
            for (var input : task.inputs) {
                if (candidates(input).size() != 1) return false;
            }
        }

        recordDispatchOrder = true;
        // Each group from producerOrder is handled in turn: a single-pattern group runs all its
        // crafts at once and may share an unordered batch with neighbouring groups, while a larger
        // group is replayed as its own component.
        var groups = seeds.producerOrder();
        Object[] groupElements = groups.elements();
        // Steps of consecutive single-pattern groups gathered into one unordered batch while none
        // of them reads what another writes.
        var parallel = new ObjectArrayList<CraftingDispatchOrder.Step>();
        var parallelInputs = new ObjectOpenHashSet<AEKey>();
        var parallelOutputs = new ObjectOpenHashSet<AEKey>();

        for (int g = 0, size = groups.size(); g < size; g++) {
            calculation.handlePausing();
            var group = (ObjectArrayList<IPatternDetails>) groupElements[g];
            int groupSize = group.size();
            Object[] patterns = group.elements();
            if (groupSize == 1) {
                var task = allTasks.get(patterns[0]);
                var crafts = task.remaining;
                if (crafts <= 0) continue;
                var unit = flow(task.pattern);
                // The flow of all crafts together, so one stock check covers the whole run of this
                // task.
                var complete = CraftingFlow.append(flowIndex, CraftingFlow.EMPTY, unit, crafts);
                Object[] materials = flowIndex.keys.elements();
                var cyclic = seeds.isCyclicPattern(task.pattern);
                // A cyclic step or a conflicting one closes the open parallel batch first.
                if (!parallel.isEmpty() && (cyclic || conflicts(task.pattern, parallelInputs, parallelOutputs))) {
                    dispatchOrder.add(new CraftingDispatchOrder.Batch(parallel, 1, false));
                    parallel.clear();
                    parallelInputs.clear();
                    parallelOutputs.clear();
                }
                for (var k = 0; k < complete.keys.length; k++) {
                    var key = (AEKey) materials[complete.keys[k]];
                    var available = inventory.getLong(key);
                    // Too little stock for the peak, or a rise that would overflow, abandons the
                    // group path.
                    if (available < complete.peak[k] || complete.rise[k] > Long.MAX_VALUE - available) {
                        return false;
                    }
                }
                for (var k = 0; k < complete.keys.length; k++) {
                    inventory.addTo((AEKey) materials[complete.keys[k]], complete.delta[k]);
                }
                var step = new CraftingDispatchOrder.Step(task.pattern, crafts);
                // A cyclic single pattern gets its own ordered batch instead of joining the
                // parallel one.
                if (cyclic) {
                    dispatchOrder.add(new CraftingDispatchOrder.Batch(List.of(step), 1, true));
                } else {
                    parallel.add(step);
                    for (var input : task.inputs) {
                        parallelInputs.add(input.possibleInputs()[0].what());
                    }
                    CollectionLoops.forEach(
                            task.pattern.getOutputs(), output -> parallelOutputs.add(output.what()));
                }
                task.remaining = 0;
                continue;
            }

            // A group of several patterns ends the parallel batch and is replayed as a sub-plan.
            if (!parallel.isEmpty()) {
                dispatchOrder.add(new CraftingDispatchOrder.Batch(parallel, 1, false));
                parallel.clear();
                parallelInputs.clear();
                parallelOutputs.clear();
            }
            // The sub-plan takes the current stock as its used items and the group's remaining
            // crafts as its pattern times; its final output has a zero amount.
            var supplied = KeyCounter.checked();
            inventory.forEachEntry(supplied::add);
            var counts = new Object2LongOpenHashMap<IPatternDetails>();
            for (var i = 0; i < groupSize; i++) {
                var pattern = (IPatternDetails) patterns[i];
                counts.put(pattern, allTasks.get(pattern).remaining);
            }
            var subPlan = new CraftingPlan(
                    new GenericStack(plan.finalOutput().what(), 0),
                    0,
                    false,
                    false,
                    supplied,
                    KeyCounter.checked(),
                    KeyCounter.checked(),
                    0,
                    counts,
                    null,
                    List.of(),
                    null,
                    new CraftingAttemptMetrics(),
                    calculation);
            // The sub-replay runs as a static component with a lower pass limit and must finish
            // with an exact certificate; its inventory then replaces this replay's and its
            // dispatch order is appended.
            var replay = new CraftingCpuReplay(calculation, subPlan, KeyCounter.checked());
            replay.recordDispatchOrder = true;
            replay.maximumPasses = 1 << 14;
            replay.staticComponent = true;
            if (!replay.run(false) || !replay.exactCertificate) {
                return false;
            }
            inventory.clear();
            inventory.putAll(replay.inventory);
            dispatchOrder.addAll(replay.dispatchOrder);
            for (var i = 0; i < groupSize; i++) {
                allTasks.get(patterns[i]).remaining = 0;
            }
        }
        if (!parallel.isEmpty()) {
            dispatchOrder.add(new CraftingDispatchOrder.Batch(parallel, 1, false));
        }
        return true;
    }

    /**
     * Replays one cyclic component on a dense stock array, visiting only tasks woken by changes to
     * materials they touch. Every eighth pass the stock is written back and repeatWindow tries to
     * batch a recurring window, after which the stock is reloaded and every unfinished task is
     * woken again. It fails if the tasks do not all share one component, a pass makes no progress,
     * or the pass limit is hit.
     */
    private boolean runStaticComponent() throws InterruptedException {
        var component = -1;
        for (var task : indexedTasks) {
            var id = seeds.componentId(task.pattern);
            // Every task must share one non-negative component id; building its flow here also
            // registers its materials in the index.
            if (id < 0 || component >= 0 && id != component) {
                return false;
            }
            component = id;
            flow(task);
        }
        // All flows are built, so the material index is complete; copy the
        // stock into a dense array indexed by material.
        var materialCount = flowIndex.keys.size();
        Object[] materials = flowIndex.keys.elements();
        var held = new long[materialCount];
        for (var i = 0; i < materialCount; i++) {
            held[i] = inventory.getLong(materials[i]);
        }
        var wakeups = new StaticWakeups(materialCount);
        var remainingTasks = indexedTasks.length;
        // remainingTasks counts tasks with crafts left; once it reaches zero the stock is written
        // back and the component has finished.
        for (var pass = 0; pass < maximumPasses; pass++) {
            if (remainingTasks == 0) {
                storeStaticInventory(materials, held);
                return true;
            }
            passOrder = new ObjectArrayList<>();
            for (var i = wakeups.takeAfter(-1); i >= 0; i = wakeups.takeAfter(i)) {
                calculation.handlePausing();
                var task = indexedTasks[i];
                if (task.remaining == 0) continue;
                var unit = task.flow;
                var runnable = true;
                var nonConsuming = true;
                // A task runs only if every material it touches is at least its peak and can
                // absorb its rise without overflow.
                for (var k = 0; k < unit.keys.length; k++) {
                    var id = unit.keys[k];
                    if (held[id] < unit.peak[k] || unit.rise[k] > Long.MAX_VALUE - held[id]) {
                        runnable = false;
                        break;
                    }
                    nonConsuming &= unit.delta[k] >= 0;
                }
                if (!runnable) continue;

                // A task that consumes nothing on balance can run all its remaining crafts at once.
                var crafts = nonConsuming ? task.remaining : 1L;
                if (crafts > 1) {
                    // Limit the batch so that no produced amount overflows.
                    for (var k = 0; k < unit.keys.length; k++) {
                        if (unit.delta[k] > 0) {
                            var room = Long.MAX_VALUE - held[unit.keys[k]] - unit.rise[k];
                            // For example held 10, rise 0 and delta 5 allow (Long.MAX_VALUE - 10)
                            // / 5 + 1 crafts before that stock could pass Long.MAX_VALUE.
                            crafts = Math.min(crafts, room / unit.delta[k] + 1);
                        }
                    }
                }
                for (var k = 0; k < unit.keys.length; k++) {
                    var key = (AEKey) materials[unit.keys[k]];
                    held[unit.keys[k]] = KeyAmounts.add(key, held[unit.keys[k]],
                            KeyAmounts.multiply(key, unit.delta[k], crafts));
                    // Any net change to a material wakes the tasks that watch it.
                    if (unit.delta[k] != 0) wakeups.changed(unit.keys[k], i);
                }
                task.remaining -= crafts;
                // A finished task leaves the count; an unfinished one is woken again for the next
                // pass.
                if (task.remaining == 0) remainingTasks--;
                else wakeups.next(i);
                passOrder.add(task.step(crafts));
            }
            // A pass in which no woken task could run means the component is stuck.
            if (passOrder.isEmpty()) return false;
            addDispatchBatch(
                    new CraftingDispatchOrder.Batch(
                            passOrder,
                            1,
                            true));
            // Each pass is kept for window repetition, up to the 64 most recent.
            recentPasses.add(new ReplayPass(passOrder, patternIds));
            if (recentPasses.size() > 64) {
                recentPasses.removeFirst();
            }
            if ((pass & 7) == 7) {
                // Write the dense stock back so the window can batch on it,
                // then reload whatever the window changed.
                storeStaticInventory(materials, held);
                repeatWindow();
                for (var i = 0; i < materialCount; i++) {
                    held[i] = inventory.getLong(materials[i]);
                }
                var remaining = 0;
                // The window may have finished tasks, so tasks is compacted to the unfinished ones
                // and the count refreshed.
                for (var task : indexedTasks) {
                    if (task.remaining > 0) {
                        tasks.set(remaining++, task);
                    }
                }
                tasks.size(remaining);
                remainingTasks = remaining;
                wakeups.reset();
            } else {
                wakeups.advance();
            }
        }
        return false;
    }

    /**
     * Copies the dense stock back into the inventory map, writing zero entries too.
     */
    private void storeStaticInventory(Object[] materials, long[] held) {
        for (var i = 0; i < held.length; i++) {
            inventory.put((AEKey) materials[i], held[i]);
        }
    }

    /**
     * Main replay: each pass visits every unfinished task once in list order and lets it take its
     * inputs once, noting the tasks that cannot as idle. A pass that crafts nothing ends the run;
     * otherwise identical exact passes are multiplied out by repeatPass, and windows of cyclic
     * steps are tried every eighth pass. After each pass finished tasks are compacted out of
     * tasks.
     */
    private boolean run(boolean recordRequiredStock) throws InterruptedException {
        if (staticComponent && !recordRequiredStock) {
            return runStaticComponent();
        }
        independentCycleBatches = !conservative;
        var captureWindow = recordDispatchOrder;
        if (recordRequiredStock || CollectionLoops.anyMatch(tasks, task -> task.pattern instanceof IAssemblerPattern)) {
            initialInventory = new AEKey2LongMap.CheckedOpenHashMap();
            initialInventory.putAll(inventory);
        }
        passDelta = new AEKey2LongMap.CheckedOpenHashMap(tasks.size());
        passTaken = new AEKey2LongMap.CheckedOpenHashMap(tasks.size());
        passReserve = new AEKey2LongMap.CheckedOpenHashMap();
        batchDelta = new AEKey2LongMap.CheckedOpenHashMap();
        takenKeys = new AEKey2LongMap.CheckedOpenHashMap(4);
        takenContainers = new AEKey2LongMap.CheckedOpenHashMap(1);
        taken = new Taken(takenKeys, takenContainers);
        var crafted = new ObjectArrayList<Task>(tasks.size());
        var previousCrafted = new ObjectArrayList<Task>(tasks.size());
        var previousDelta = new AEKey2LongMap.CheckedOpenHashMap(tasks.size());
        var idle = new ObjectArrayList<Task>();
        for (var pass = 0; pass < maximumPasses; pass++) {
            if (recordDispatchOrder || captureWindow) {
                passOrder = new ObjectArrayList<>();
            }
            crafted.clear();
            idle.clear();
            passDelta.clear();
            passTaken.clear();
            passReserve.clear();
            passRequired.clear();
            var exact = true;
            int taskCount = tasks.size();
            for (var taskIndex = 0; taskIndex < taskCount; taskIndex++) {
                calculation.handlePausing();
                var task = (Task) taskElements[taskIndex];
                if (task.remaining <= 0) continue;
                var taken = takeOnce(task);
                if (taken == null) {
                    // For each option of the blocked task, idlePrefix records how much the pass
                    // had changed that key before the task was visited; repeatPass uses it to
                    // estimate when the task could run.
                    if (task.idlePrefix == null) task.idlePrefix = new AEKey2LongMap.CheckedOpenHashMap();
                    task.idlePrefix.clear();
                    for (var input : task.inputs) {
                        var options = candidates(input);
                        Object[] optionElements = options.elements();
                        for (int i = 0, optionCount = options.size(); i < optionCount; i++) {
                            var option = (GenericStack) optionElements[i];
                            task.idlePrefix.put(option.what(), passDelta.getLong(option.what()));
                        }
                    }
                    idle.add(task);
                    continue;
                }
                apply(task, taken);
                exactCertificate &= taken.exact && task.lastAssemblerResult == null;
                var before = task.remaining;
                task.remaining--;
                crafted.add(task);
                // For an assembler a craft counts as repeatable only if its grid matched the
                // previous craft; otherwise only if the take was exact.
                var sameGrid = task.lastAssemblerResult == null
                        ? taken.exact
                        : task.previousAssemblerResult != null
                        && task.lastAssemblerResult.inputs().equals(task.previousAssemblerResult.inputs());
                task.previousAssemblerResult = task.lastAssemblerResult;
                // Batching extra crafts through repeatIndependentCycle also marks the pass as not
                // repeatable.
                exact &= sameGrid && !repeatIndependentCycle(task, taken);
                if (recordDispatchOrder || captureWindow) {
                    // The step records every craft done for the task at this visit, batched ones
                    // included.
                    passOrder.add(task.step(before - task.remaining));
                }

                // With a single assembler task left, plan its remaining crafts as one batch.
                if (taskCount == 1 && task.lastAssemblerResult != null) {
                    // The next craft is simulated first; if the assembler selects none the task is
                    // left to later passes.
                    var next = task.remaining > 0 ? task.assemblerSimulation.select(view(task), false) : null;
                    if (next != null) {
                        var batch = CraftingAssemblerBatch.plan(
                                task.assemblerSimulation,
                                next,
                                view(task),
                                task.remaining);
                        // Actual consumption tracking starts here if it has not already, seeded as
                        // in apply.
                        if (task.consumed == null) {
                            task.consumed = KeyCounter.checked();
                            addEncodedInputs(task, task.consumed, task.total - task.remaining);
                            if (inputAllocations == null) inputAllocations = new Object2ObjectOpenHashMap<>();
                            inputAllocations.put(task.pattern, task.consumed);
                        }
                        task.consumed.addAll(batch.consumed);
                        // The batch's peak feeds required stock, and its net change is applied to
                        // the inventory, indexing any new keys.
                        batch.peak.forEach(this::require);
                        batch.delta.forEach((key, amount) -> {
                            index(key);
                            inventory.addTo(key, amount);
                        });
                        if (!batch.returned.isEmpty()) {
                            remainderAllocations
                                    .computeIfAbsent(task.pattern, p -> KeyCounter.checked())
                                    .addAll(batch.returned);
                        }
                        task.remaining -= batch.crafts;
                        // This pass is then not multiplied out by repeatPass.
                        exact = false;
                    }
                }
            }
            // Nothing crafted ends the run: it succeeded if no task was blocked, meaning every
            // task was already done.
            if (crafted.isEmpty()) return idle.isEmpty();
            if (recordDispatchOrder) {
                addDispatchBatch(new CraftingDispatchOrder.Batch(passOrder, 1, true));
            }
            // A pass is repeated only if it was exact and crafted the same tasks with the same net
            // change as the previous pass.
            if (exact && crafted.equals(previousCrafted) && passDelta.equals(previousDelta)) {
                repeatPass(crafted, idle);
            }
            // Windows are only tracked while every craft has been exact; otherwise the kept passes
            // are discarded.
            if (captureWindow && exactCertificate) {
                var cyclicSteps = new ObjectArrayList<CraftingDispatchOrder.Step>();
                Object[] stepElements = passOrder.elements();
                for (int i = 0, stepCount = passOrder.size(); i < stepCount; i++) {
                    var step = (CraftingDispatchOrder.Step) stepElements[i];
                    // Only steps of cyclic patterns are kept for windows.
                    if (seeds.isCyclicPattern(step.pattern())) {
                        cyclicSteps.add(step);
                    }
                }
                recentPasses.add(new ReplayPass(cyclicSteps, patternIds));
                if (recentPasses.size() > 64) {
                    recentPasses.removeFirst();
                }
                // Every eighth pass, a recurring window is looked for.
                if ((pass & 7) == 7) {
                    repeatWindow();
                }
            } else {
                recentPasses.clear();
            }
            previousCrafted.clear();
            previousCrafted.addAll(crafted);
            previousDelta.clear();
            previousDelta.putAll(passDelta);
            var remaining = 0;
            for (var i = 0; i < tasks.size(); i++) {
                var task = (Task) taskElements[i];
                if (task.remaining > 0) {
                    tasks.set(remaining++, task);
                }
            }
            tasks.size(remaining);
        }
        // Running out of passes is reported through passLimitReached.
        passLimitReached = true;
        return false;
    }

    /**
     * After one exact craft of a processing task, applies as many further crafts of it as stock
     * allows in one step and returns whether it did. Unless its pattern forms a cycle on its own,
     * a cyclic task, or any task when no dispatch order is recorded, qualifies only if a craft
     * consumes nothing on balance.
     */
    private boolean repeatIndependentCycle(Task task, Taken taken) {
        if (!independentCycleBatches
                || !taken.exact
                || task.remaining <= 0
                || task.pattern instanceof IAssemblerPattern) {
            return false;
        }
        for (var input : task.inputs) {
            if (candidates(input).size() != 1) return false;
        }
        // Per-craft change: taken keys count negative, returned containers and outputs positive.
        var delta = batchDelta;
        delta.clear();
        taken.keys.forEachEntry((key, amount) -> delta.addTo(key, -amount));
        taken.containers.forEachEntry(delta::addTo);
        for (var output = 0; output < task.outputCount; output++) {
            var outputStack = (GenericStack) task.outputs[output];
            delta.addTo(outputStack.what(), outputStack.amount());
        }
        if (!seeds.isSinglePatternCycle(task.pattern)
                && (seeds.isCyclicPattern(task.pattern) || !recordDispatchOrder)) {
            var productivity = delta.values().iterator();
            while (productivity.hasNext()) {
                var change = productivity.next();
                if (change < 0) return false;
            }
        }
        // Extra crafts are bounded by remaining crafts and, per input, by unreserved stock; for
        // example 50 available after the first craft, 4 needed and 4 lost per craft allow (50 - 4)
        // / 4 + 1 = 12 more, leaving 2.
        var repeats = task.remaining;
        var inputIt = Object2LongMaps.fastIterator(taken.keys);
        while (inputIt.hasNext()) {
            var entry = inputIt.next();
            var key = entry.getKey();
            var available = inventory.getLong(key) - reserved(task, key);
            var required = entry.getLongValue();
            if (available < required) return false;
            var loss = -delta.getLong(key);
            if (loss > 0) {
                repeats = Math.min(repeats, (available - required) / loss + 1);
            }
        }
        if (repeats <= 0) return false;

        var inputs = Object2LongMaps.fastIterator(taken.keys);
        while (inputs.hasNext()) {
            var entry = inputs.next();
            // Required stock for an input is one craft's need plus the net loss of every extra
            // craft but the last.
            var need = KeyAmounts.add(
                    entry.getKey(),
                    entry.getLongValue(),
                    KeyAmounts.multiply(entry.getKey(), Math.max(0, -delta.getLong(entry.getKey())), repeats - 1));
            require(entry.getKey(), need);
        }
        var updates = Object2LongMaps.fastIterator(delta);
        while (updates.hasNext()) {
            var entry = updates.next();
            var change = KeyAmounts.multiply(entry.getKey(), entry.getLongValue(), repeats);
            inventory.addTo(entry.getKey(), change);
            // The change also goes into passDelta so the pass's totals include the batched crafts.
            passDelta.addTo(entry.getKey(), change);
        }
        task.remaining -= repeats;
        repeatRemainders(task, repeats);
        if (task.consumed != null) addEncodedInputs(task, task.consumed, repeats);
        return true;
    }

    /**
     * Multiplies out a pass that repeats exactly, as many times as remaining crafts and stock
     * allow, stopping before an idle task could start. It does nothing if any idle task can
     * already take its inputs.
     */
    private void repeatPass(ObjectArrayList<Task> crafted, ObjectArrayList<Task> idle) {
        Object[] craftedElements = crafted.elements();
        Object[] idleElements = idle.elements();
        var craftedCount = crafted.size();
        var idleCount = idle.size();
        for (int i = 0; i < idleCount; i++) {
            var task = (Task) idleElements[i];
            if (takeOnce(task) != null) return;
        }
        // Bounded first by the smallest remaining count among the tasks crafted in the pass.
        var repeats = Long.MAX_VALUE;
        for (int i = 0; i < craftedCount; i++) {
            repeats = Math.min(repeats, ((Task) craftedElements[i]).remaining);
        }
        var deltaIt = Object2LongMaps.fastIterator(passDelta);
        while (deltaIt.hasNext()) {
            var entry = deltaIt.next();
            var delta = entry.getLongValue();
            if (delta >= 0) continue;
            // A consumed key bounds repeats by the stock beyond what the pass needed from its
            // start and the reservation it honoured, divided by the per-pass loss; saturating
            // arithmetic keeps this from overflowing.
            var spare = LongMath.saturatedSubtract(
                    LongMath.saturatedSubtract(inventory.getLong(entry.getKey()), passRequired.get(entry.getKey())),
                    passReserve.getLong(entry.getKey()));
            repeats = Math.min(repeats, spare < 0 ? 0L : spare / -delta);
        }
        // Stop repeating before any idle task could run again.
        for (int i = 0; i < idleCount; i++) {
            var task = (Task) idleElements[i];
            var enabledAfter = 0L;
            var canEnable = true;
            for (var input : task.inputs) {
                var possible = input.possibleInputs();
                if (possible.length == 0) continue;
                var held = 0L;
                var gained = 0L;
                var fractionalGain = false;
                var options = candidates(input);
                Object[] optionElements = options.elements();
                for (int j = 0, optionCount = options.size(); j < optionCount; j++) {
                    var candidate = (GenericStack) optionElements[j];
                    // Stock the idle task would see at its visit in the next identical pass:
                    // current stock plus the change the pass had made before visiting it.
                    var atVisit = LongMath.saturatedAdd(
                            inventory.getLong(candidate.what()),
                            task.idlePrefix == null ? 0 : task.idlePrefix.getLong(candidate.what()));
                    // Whole templates obtainable from the unreserved part of that stock.
                    held = LongMath.saturatedAdd(
                            held,
                            Math.max(0, LongMath.saturatedSubtract(atVisit, reserved(task, candidate.what())))
                                    / candidate.amount());
                    var gain = Math.max(0, passDelta.getLong(candidate.what()));
                    fractionalGain |= gain % candidate.amount() != 0;
                    gained = LongMath.saturatedAdd(gained, gain / candidate.amount());
                }
                var need = input.getMultiplier();
                if (held >= need) continue;
                // A per-pass gain that is not a multiple of the option amount is treated as
                // enabling the task after one pass.
                if (fractionalGain) {
                    enabledAfter = Math.max(enabledAfter, 1);
                } else if (gained <= 0) {
                    canEnable = false;
                    break;
                } else {
                    // Passes needed to close the gap, rounded up; for example needing 3 templates,
                    // holding 1 and gaining 1 per pass gives 2.
                    var deficit = need - held;
                    enabledAfter = Math.max(enabledAfter, deficit / gained + (deficit % gained == 0 ? 0L : 1L));
                }
            }
            if (canEnable) {
                // Repeats stop one pass before the idle task could run; an input with no gain
                // means the task cannot be enabled this way, and it sets no limit.
                repeats = Math.clamp(enabledAfter - 1, 0, repeats);
            }
        }
        // Zero repeats, or a count still at Long.MAX_VALUE, leaves the pass as it is.
        if (repeats <= 0 || repeats == Long.MAX_VALUE) return;

        if (recordDispatchOrder) {
            addDispatchBatch(new CraftingDispatchOrder.Batch(passOrder, repeats, true));
        }
        // Required stock per key is the pass's own need plus its net loss over every repeat but
        // the last.
        for (var entry : passRequired) {
            var need = KeyAmounts.add(
                    entry.getKey(),
                    entry.getLongValue(),
                    KeyAmounts.multiply(
                            entry.getKey(),
                            Math.max(0, -passDelta.getLong(entry.getKey())),
                            repeats - 1));
            require(entry.getKey(), need);
        }
        for (int i = 0; i < craftedCount; i++) {
            var task = (Task) craftedElements[i];
            task.remaining -= repeats;
            repeatRemainders(task, repeats);
            if (task.consumed == null) continue;
            // An assembler task repeats the consumption of its last selected grid; a processing
            // task repeats its encoded inputs.
            if (task.lastAssemblerResult != null) {
                for (var input : task.lastAssemblerResult.consumed()) {
                    task.consumed.add(input.getKey(), KeyAmounts.multiply(input.getKey(), input.getLongValue(), repeats));
                }
            } else {
                addEncodedInputs(task, task.consumed, repeats);
            }
        }
        var updates = Object2LongMaps.fastIterator(passDelta);
        while (updates.hasNext()) {
            var entry = updates.next();
            inventory.addTo(entry.getKey(), KeyAmounts.multiply(entry.getKey(), entry.getLongValue(), repeats));
        }
    }

    /**
     * Applies one craft's take to the inventory and the pass totals: returned containers are added
     * and credited to the pattern, taken keys are removed, and outputs are added.
     */
    private void apply(Task task, Taken taken) {
        if (!taken.containers.isEmpty()) {
            var returned = remainderAllocations.computeIfAbsent(task.pattern, p -> KeyCounter.checked());
            taken.containers.forEachEntry(returned::add);
            // lastReturns holds this craft's containers so batched crafts can repeat them; a craft
            // without containers empties it.
            if (task.lastReturns == null) task.lastReturns = KeyCounter.checked();
            task.lastReturns.clear();
            taken.containers.forEachEntry(task.lastReturns::add);
        } else if (task.lastReturns != null) {
            task.lastReturns.clear();
        }
        // Once a craft deviates from the encoded inputs, track actual consumption,
        // seeded with the encoded inputs of the crafts done so far.
        if (!taken.exact && task.consumed == null) {
            task.consumed = KeyCounter.checked();
            addEncodedInputs(task, task.consumed, task.total - task.remaining);
            if (inputAllocations == null) inputAllocations = new Object2ObjectOpenHashMap<>();
            inputAllocations.put(task.pattern, task.consumed);
        }

        taken.keys.forEachEntry((key, amount) -> {
            if (task.consumed != null) task.consumed.add(key, amount);
            // The pass's reserve for a key is the largest reservation any task taking it
            // respected.
            passReserve.put(key, Math.max(passReserve.getLong(key), reserved(task, key)));
            applyTaken(key, amount);
        });
        taken.containers.forEachEntry(this::applyContainer);
        for (int i = 0, iLimit = task.outputCount; i < iLimit; i++) {
            var output = (GenericStack) task.outputs[i];
            inventory.addTo(output.what(), output.amount());
            passDelta.addTo(output.what(), output.amount());
        }
    }

    /**
     * Credits the last craft's containers, scaled by the repeat count, to the pattern's remainder
     * allocation; apply creates that allocation whenever it fills lastReturns.
     */
    private void repeatRemainders(Task task, long repeats) {
        if (task.lastReturns == null || task.lastReturns.isEmpty()) return;
        var returned = remainderAllocations.get(task.pattern);
        task.lastReturns.forEach((key, count) -> returned.add(key, KeyAmounts.multiply(key, count, repeats)));
    }

    /**
     * Takes amount of key from the inventory after noting required stock and how much of this take
     * the pass could not cover from its own production; for example a pass that already produced 2
     * and now takes 5 needs 3 from its starting stock.
     */
    private void applyTaken(AEKey key, long amount) {
        require(key, amount);
        passRequired.set(
                key, Math.max(passRequired.get(key), KeyAmounts.subtract(key, amount, passDelta.getLong(key))));
        inventory.addTo(key, -amount);
        passDelta.addTo(key, -amount);
        passTaken.addTo(key, amount);
    }

    /**
     * Records how much initial stock would be drawn if amount were taken now: amount plus what has
     * already been drawn, initial minus current. For example initial 10, current 4 and amount 3
     * give 9; required keeps the largest value seen.
     */
    private void require(AEKey key, long amount) {
        if (initialInventory == null) return;
        var fromInitial = KeyAmounts.add(
                key, amount, KeyAmounts.subtract(key, initialInventory.getLong(key), inventory.getLong(key)));
        required.set(key, Math.max(required.get(key), fromInitial));
    }

    /**
     * Adds a returned container, indexing it first so it can serve as a fuzzy substitute.
     */
    private void applyContainer(AEKey key, long amount) {
        index(key);
        inventory.addTo(key, amount);
        passDelta.addTo(key, amount);
    }

    /**
     * Works out one craft's inputs without changing the inventory, returning the shared Taken or
     * null when an input cannot be covered. Assembler crafts are handed to the main thread when
     * called from the calculation thread. Processing inputs are filled greedily from their options
     * in candidate order.
     */
    @Nullable
    private Taken takeOnce(Task task) {
        var pattern = task.pattern;
        if (pattern instanceof IAssemblerPattern && CraftingCalculation.isCalculationThread()) {
            return CraftingCalculation.runOnMainThread(() -> takeOnce(task));
        }
        var keys = takenKeys;
        var containers = takenContainers;
        keys.clear();
        containers.clear();

        if (pattern instanceof IAssemblerPattern assembler) {
            if (task.assemblerSimulation == null) {
                task.assemblerSimulation = calculation.assemblerSimulation(assembler);
            }
            var result = task.assemblerSimulation.select(view(task), false);
            if (result == null) return null;
            task.lastAssemblerResult = result;
            result.consumed().forEach(keys::addTo);
            result.returned().forEach(containers::addTo);
            var exact = true;
            for (int i = 0, iLimit = result.inputs().size(); i < iLimit; i++) {
                for (var stack : result.inputs().get(i)) {
                    // A grid is exact only if every stack in each slot is that slot's first
                    // encoded option.
                    if (!stack.what().equals(task.inputs[i].possibleInputs()[0].what())) {
                        exact = false;
                    }
                }
            }
            taken.exact = exact;
            return taken;
        }

        var exact = true;
        for (var input : task.inputs) {
            if (input.possibleInputs().length == 0) continue;
            var need = input.getMultiplier();
            var first = input.possibleInputs()[0].what();
            var options = candidates(input);
            Object[] optionElements = options.elements();
            for (int j = 0, optionCount = options.size(); j < optionCount; j++) {
                var candidate = (GenericStack) optionElements[j];
                var per = candidate.amount();
                // Stock counts only after what this take already claimed and the task's
                // reservation; for example a multiplier of 4 with 3 templates of the first option
                // free takes those 3, marks the take inexact and looks for the last one among the
                // other options.
                var available = inventory.getLong(candidate.what()) - keys.getLong(candidate.what())
                        - reserved(task, candidate.what());
                var templates = Math.min(Math.max(0, available) / per, need);
                if (templates <= 0) continue;
                if (!candidate.what().equals(first) || templates < need) {
                    exact = false;
                }
                keys.addTo(candidate.what(), templates * per);
                var container = input.getRemainingKey(candidate.what());
                // One container comes back per template taken.
                if (container != null) containers.addTo(container, templates);
                need -= templates;
                if (need <= 0) break;
            }
            if (need > 0) return null;
        }
        taken.exact = exact;
        return taken;
    }

    /**
     * Read-only inventory for the assembler simulation, created once per task: only simulated
     * extraction is allowed, capped at the task's unreserved stock, and fuzzy templates come from
     * the known key groups.
     */
    private ICraftingInventory view(Task task) {
        if (task.view == null) {
            task.view = new ICraftingInventory() {
                @Override
                public void insert(AEKey key, long amount, Actionable mode) {
                    throw new UnsupportedOperationException();
                }

                @Override
                public long extract(AEKey key, long amount, Actionable mode) {
                    if (mode != Actionable.SIMULATE) throw new UnsupportedOperationException();
                    // The clamp keeps the answer between zero and the requested amount, even when
                    // the reservation exceeds the stock.
                    return Math.clamp(inventory.getLong(key) - reserved(task, key), 0, amount);
                }

                @Override
                public Iterable<AEKey> findFuzzyTemplates(AEKey key) {
                    var group = keysByGroup.get(key.getPrimaryKey());
                    return group == null ? List.of() : group;
                }
            };
        }
        return task.view;
    }

    /**
     * Estimates what each unfinished task lacks for its next craft. Assembler tasks report the
     * shortfall of a selected grid's consumption; processing tasks report the part of each input
     * their options cannot cover, in units of the first option. Unlike takeOnce, reservations are
     * not subtracted here.
     */
    private KeyCounter shortages() {
        var result = KeyCounter.checked();
        var reserved = takenKeys;
        for (var i = 0; i < tasks.size(); i++) {
            var task = (Task) taskElements[i];
            if (task.remaining <= 0) continue;
            if (task.assemblerSimulation != null) {
                var choice = task.assemblerSimulation.select(view(task), true);
                if (choice != null) {
                    choice.consumed().forEach((key, amount) -> {
                        var shortage = amount - view(task).extract(key, amount, Actionable.SIMULATE);
                        if (shortage > 0) result.add(key, shortage);
                    });
                    continue;
                }
            }
            // takenKeys serves as scratch for what this task's earlier inputs already claimed.
            reserved.clear();
            for (var input : task.inputs) {
                var possible = input.possibleInputs();
                if (possible.length == 0) continue;
                var need = input.getMultiplier();
                var options = candidates(input);
                Object[] optionElements = options.elements();
                for (int j = 0, optionCount = options.size(); j < optionCount; j++) {
                    var candidate = (GenericStack) optionElements[j];
                    var available = inventory.getLong(candidate.what()) - reserved.getLong(candidate.what());
                    var templates = Math.min(Math.max(0, available) / candidate.amount(), need);
                    if (templates > 0) {
                        reserved.addTo(candidate.what(), templates * candidate.amount());
                        need -= templates;
                    }
                    if (need <= 0) break;
                }
                if (need > 0) {
                    // For example an unmet multiplier of 2 with a first option amount of 3 reports
                    // 6 of that option.
                    result.add(
                            possible[0].what(),
                            KeyAmounts.multiply(possible[0].what(), need, possible[0].amount()));
                }
            }
        }
        return result;
    }

    /**
     * Builds and caches an input's options: each encoded option followed by the known keys sharing
     * its primary key that the input accepts, with the same amount per template.
     */
    private ObjectArrayList<GenericStack> candidates(IPatternDetails.IInput input) {
        var result = candidates.get(input);
        if (result == null) {
            var list = new ObjectArrayList<GenericStack>(input.possibleInputs().length);
            for (var possible : input.possibleInputs()) {
                list.add(possible);
                var group = keysByGroup.get(possible.what().getPrimaryKey());
                if (group == null) continue;
                Object[] groupElements = group.elements();
                for (int j = 0, groupSize = group.size(); j < groupSize; j++) {
                    var key = (AEKey) groupElements[j];
                    if (!key.equals(possible.what()) && input.isValid(key, level)) {
                        list.add(new GenericStack(key, possible.amount()));
                    }
                }
            }
            result = list;
            candidates.put(input, result);
        }
        return result;
    }

    /**
     * Result of takeOnce: the keys one craft takes, the containers it returns, and whether the
     * take matched the encoded inputs.
     */
    private static final class Taken {
        final AEKey2LongMap keys;
        final AEKey2LongMap containers;
        boolean exact;

        Taken(AEKey2LongMap keys, AEKey2LongMap containers) {
            this.keys = keys;
            this.containers = containers;
        }
    }

    /**
     * Identity-only marker for a window group, compared by reference as a map key and in
     * windowTaskGroups.
     */
    private static final class WindowGroup {
    }

    /**
     * Mutable replay state of one pattern: its planned and remaining crafts, cached flow and view,
     * consumption and container tracking, and the assembler results of its recent crafts.
     */
    private static final class Task {
        final IPatternDetails pattern;
        final IPatternDetails.IInput[] inputs;
        /**
         * outputs may be the list's backing array, so only the first outputCount entries are read.
         */
        final Object[] outputs;
        final int outputCount;
        final long total;
        private final CraftingDispatchOrder.Step singleStep;
        CraftingFlow flow;
        long remaining;
        KeyCounter consumed;
        KeyCounter lastReturns;
        CraftingAssemblerSimulation assemblerSimulation;
        CraftingAssemblerSimulation.Result lastAssemblerResult;
        CraftingAssemblerSimulation.Result previousAssemblerResult;
        ICraftingInventory view;
        AEKey2LongMap idlePrefix;
        private Long2ObjectOpenHashMap<CraftingDispatchOrder.Step> batchSteps;

        Task(IPatternDetails pattern, long remaining) {
            this.pattern = pattern;
            this.singleStep = new CraftingDispatchOrder.Step(pattern, 1);
            this.inputs = pattern.getInputs();
            var outputs = pattern.getOutputs();
            if (outputs instanceof ObjectArrayList<?> list) {
                this.outputs = list.elements();
                outputCount = list.size();
            } else {
                this.outputs = outputs.toArray();
                outputCount = this.outputs.length;
            }
            this.remaining = remaining;
            this.total = remaining;
        }

        /**
         * Returns a step for the given craft count, reusing one instance per count so equal passes
         * share step objects.
         */
        CraftingDispatchOrder.Step step(long crafts) {
            if (crafts == 1) return singleStep;
            if (batchSteps == null) batchSteps = new Long2ObjectOpenHashMap<>();
            var step = batchSteps.get(crafts);
            if (step == null) {
                step = new CraftingDispatchOrder.Step(pattern, crafts);
                batchSteps.put(crafts, step);
            }
            return step;
        }
    }
}
