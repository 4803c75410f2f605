/*
 * Drives one request through the planning stages in a fixed order. Indexed or tree planning comes
 * first, then stock conversion, replay checks, taking missing stock from the network, a
 * replay-based shortage and finally trimming and pruning. Each stage after the first only builds a
 * new plan via withContents when it can improve the last one. The instance is the shared context
 * for the helpers it calls. It holds the missing counter that addMissing fills during one planning
 * path, the player-facing problems, stage metrics, per-pattern assembler simulations and the
 * cancel flag that handlePausing checks. Any ArithmeticException raised while planning becomes an
 * overflow failure for the player.
 */
package ae2.crafting;

import ae2.api.config.Actionable;
import ae2.api.crafting.IAssemblerPattern;
import ae2.api.crafting.IPatternDetails;
import ae2.api.stacks.AEKey;
import ae2.api.stacks.GenericStack;
import ae2.api.stacks.KeyAmounts;
import ae2.api.stacks.KeyCounter;
import ae2.core.localization.PlayerMessages;
import ae2.crafting.graph.CraftingGraph;
import ae2.crafting.graph.CraftingGraphDisplaySnapshot;
import ae2.crafting.inv.CraftingSimulationState;

import it.unimi.dsi.fastutil.objects.Object2LongMaps;
import it.unimi.dsi.fastutil.objects.Object2LongOpenHashMap;
import it.unimi.dsi.fastutil.objects.ObjectArrayList;
import it.unimi.dsi.fastutil.objects.Reference2ObjectOpenHashMap;

import java.math.BigInteger;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.function.Function;
import java.util.function.Supplier;

import net.minecraft.item.ItemStack;
import net.minecraft.util.text.ITextComponent;
import net.minecraft.world.World;

import org.jetbrains.annotations.Nullable;

/**
 * Plans one crafting request (an output key and amount) on a snapshot of a grid's patterns and
 * stock. It builds a plan on the request graph (the indexed path when the graph is simple, else a
 * request tree), tries stock conversion when the plan is short, checks it by replay (adding what
 * the replay finds lacking), measures the stock it needs and prunes surplus crafts. The helpers it
 * drives call back into it for patterns, stock, the shared caches and cooperative cancellation.
 */
public class CraftingCalculation {
    /**
     * Caps the rounds one pattern runs to pay a cycle's debts; a cycle gaining little per round
     * can need many.
     */
    private static final int MAX_ROUNDS = 10_000;
    /**
     * The number of rounds in a row without a smaller shortfall after which produce gives up.
     */
    private static final int STALL_ROUNDS = 3;
    /**
     * True only on threads made by CALCULATIONS, set before their first task, and switched off
     * while runOnMainThread runs a supplier.
     */
    private static final ThreadLocal<Boolean> CALCULATION_THREAD = ThreadLocal.withInitial(() -> false);
    /**
     * A cached pool gives each concurrent calculation its own thread and reuses idle ones. The
     * threads are daemons, so a running calculation does not keep the process alive.
     */
    private static final ExecutorService CALCULATIONS = Executors.newCachedThreadPool(task -> {
        var thread = new Thread(() -> {
            CALCULATION_THREAD.set(true);
            task.run();
        }, "ae2 crafting calculation");
        thread.setDaemon(true);
        return thread;
    });
    /**
     * Weak keys let a pattern's entry go once nothing else holds the pattern. The synchronized
     * wrapper covers calculations running at once.
     */
    private static final Map<IPatternDetails, List<ItemStack>> REMAINDERS = Collections.synchronizedMap(new WeakHashMap<>());

    /**
     * The caches a grid keeps across its calculations, looked up by the helpers' cache keys. The
     * session advances when the grid's patterns change, which retires every cached execution
     * proof.
     */
    public static final class Caches {
        /**
         * Holds one object per helper cache key. computeIfAbsent creates each cache the first time
         * it is asked for.
         */
        private final Map<Object, Object> caches = new ConcurrentHashMap<>();
        /**
         * Volatile so calculation threads read the latest session after patternsChanged runs on
         * another thread.
         */
        private volatile long session;

        public void patternsChanged() {
            this.session++;
        }

        long session() {
            return this.session;
        }

        CraftingPatternStructure.Cache patternStructures() {
            return (CraftingPatternStructure.Cache) this.caches.computeIfAbsent(
                    CraftingPatternStructure.CACHE_KEY, key -> new CraftingPatternStructure.Cache());
        }

        CraftingExecutionCache execution() {
            return (CraftingExecutionCache) this.caches.computeIfAbsent(
                    CraftingExecutionCache.CACHE_KEY, key -> new CraftingExecutionCache());
        }
    }

    /**
     * A planning stage that may be cancelled.
     */
    @FunctionalInterface
    public interface Stage<T> {
        T run() throws InterruptedException;
    }

    @Nullable
    private final World level;
    private final GenericStack request;
    /**
     * May return null for a key; getCraftingFor turns that into an empty list.
     */
    private final Function<AEKey, ? extends Iterable<IPatternDetails>> patterns;
    private final KeyCounter stock;
    @Nullable
    private final Caches caches;
    /**
     * Clamped to at least 0 by the constructor.
     */
    private final long recursiveIngredientReserve;
    private final Function<IPatternDetails, CraftingTreeProcess.MachineInfo> machines;
    private final CraftingAttemptMetrics metrics = new CraftingAttemptMetrics();
    /**
     * Filled through addMissing by whichever planning path runs. It is cleared when a path starts
     * and when the indexed path is rejected, so the tree never inherits its shortages.
     */
    private final KeyCounter missing = KeyCounter.checked();
    /**
     * One simulation per assembler pattern, compared by identity and reused across the helpers.
     * Access goes through assemblerSimulation's lock.
     */
    private final Reference2ObjectOpenHashMap<IAssemblerPattern, CraftingAssemblerSimulation> assemblers = new Reference2ObjectOpenHashMap<>();
    /**
     * Player-facing text. reportCycle only fills it while it is empty, and plan skips
     * takeMissingFromNetwork once it holds anything.
     */
    private final List<ITextComponent> problems = new ObjectArrayList<>();
    /**
     * The pattern of the graph's root, or null when no pattern makes the request.
     */
    @Nullable
    private IPatternDetails rootPattern;
    /**
     * Volatile so cancel from another thread is seen by handlePausing on the calculation thread.
     */
    private volatile boolean cancelled;

    /**
     * @param level      the grid's world, handed to inputs that judge substitutes
     * @param request    the key and amount to craft
     * @param patterns   the grid's patterns making a key, best first
     * @param stock      the grid's stock; it is read, never changed
     * @param caches     the grid's caches, or null to plan without them
     * @param reserve    how much of each recursive ingredient must stay in the network
     * @param machines   where the machines running a pattern stand, for messages
     */
    public CraftingCalculation(@Nullable World level, GenericStack request,
            Function<AEKey, ? extends Iterable<IPatternDetails>> patterns, KeyCounter stock, @Nullable Caches caches,
            long reserve, Function<IPatternDetails, CraftingTreeProcess.MachineInfo> machines) {
        // A zero or negative request is rejected before any stage runs.
        if (request.amount() <= 0) {
            throw new IllegalArgumentException("A crafting request needs a positive amount");
        }
        this.level = level;
        this.request = request;
        this.patterns = patterns;
        this.stock = stock;
        this.caches = caches;
        this.recursiveIngredientReserve = Math.max(0, reserve);
        this.machines = machines;
    }

    /**
     * Plans on a calculation thread; cancel() or cancelling the future stops it at its next
     * pause point.
     */
    public Future<CraftingPlan> start() {
        return CALCULATIONS.submit(this::run);
    }

    public void cancel() {
        this.cancelled = true;
    }

    /**
     * Plans on the current thread. Throws CraftingCalculationFailure with text for the player
     * when the request cannot be planned, and InterruptedException when cancelled.
     */
    public CraftingPlan run() throws InterruptedException {
        var started = System.nanoTime();
        try {
            // The total time and any problems collected go into the finished plan.
            return this.plan().finish(System.nanoTime() - started, this.problems);
        } catch (ArithmeticException overflow) {
            throw CraftingCalculationFailure.withDetails(
                    PlayerMessages.CraftingAmountOverflow,
                    this.request.what().getDisplayName().func_150259_f(),
                    Long.toString(this.request.amount()));
        }
    }

    private CraftingPlan plan() throws InterruptedException {
        // The graph follows the same pattern lookup the tree and helpers use, so all paths see the
        // same patterns.
        var graph = this.timed("graph", () -> CraftingGraph.build(this.request, this::getCraftingFor));
        var root = graph.getRootNode();
        this.rootPattern = root == null ? null : root.getPattern();
        // Null means the graph does not qualify for the indexed path or its counts were rejected,
        // and the tree plans instead.
        var plan = this.timed("indexed", () -> this.indexedPlan(graph));
        if (plan == null) {
            plan = this.timed("tree", () -> this.treePlan(graph.hasAlternatives()));
        }
        // Amounts are checked right after the first plan exists, so an overflowing plan fails
        // before the costlier stages run on it.
        validateAmounts(plan);
        // Conversion is only tried when the plan is short; a complete plan skips it.
        if (!plan.missingItems().isEmpty()) {
            plan = this.convertStock(plan);
        }
        if (!CraftingCpuReplay.runs(plan, this)) {
            // The replay met a stall the plan's counts did not show (a seed a cycle must start
            // from, stock two branches both counted on); what it lacked joins the missing items.
            var extra = CraftingCpuReplay.lacking(plan, this);
            // The replay's lack is added to what the plan already misses rather than replacing it,
            // so nothing the tree found short is dropped.
            var missing = KeyCounter.checked();
            missing.addAll(plan.missingItems());
            missing.addAll(extra);
            plan = plan.withContents(plan.usedItems(), plan.emittedItems(), missing, plan.patternTimes(), this);
            CraftingCpuReplay.runs(plan, this);
        }
        // A plan reporting a cycle with no net output keeps its missing items, as
        // takeMissingFromNetwork's comment requires.
        if (!plan.missingItems().isEmpty() && this.problems.isEmpty()) {
            plan = this.takeMissingFromNetwork(plan);
        }
        if (!plan.missingItems().isEmpty()) {
            plan = this.replayedShortage(plan);
        }
        // Only a plan with nothing missing is trimmed and pruned. A short plan is returned as it
        // stands.
        if (plan.missingItems().isEmpty()) {
            plan = this.trimToRequired(plan);
            plan = CraftingPlanPruner.optimize(plan, this);
        }
        return plan;
    }

    /**
     * The indexed path: only for graphs without alternatives or cycles whose patterns each make
     * one key. Its craft counts must agree with the compiled graph, or the tree plans instead.
     */
    @Nullable
    private CraftingPlan indexedPlan(CraftingGraph graph) throws InterruptedException {
        // Null when the graph has alternatives, cycles or patterns with several outputs.
        var compiled = graph.compile();
        if (compiled == null) {
            return null;
        }
        this.missing.clear();
        // Each attempt starts from a fresh simulation over the grid's stock, so earlier attempts
        // leave no trace.
        var state = new CraftingSimulationState(this.stock);
        var attempt = compiled.newAttempt(this, state);
        attempt.propagate();
        var snapshot = attempt.apply(graph, state).build();
        var plan = this.newPlan(state, false, snapshot);
        // Either check failing rejects the indexed plan. Clearing the missing items keeps them out
        // of the tree's plan.
        if (!attempt.verifiesOutputAmounts(plan.patternTimes())
                || !CraftingCpuReplay.validatesNativeRecipes(plan, this)) {
            this.missing.clear();
            return null;
        }
        return plan;
    }

    private CraftingPlan treePlan(boolean multiplePaths) throws InterruptedException {
        this.missing.clear();
        var state = new CraftingSimulationState(this.stock);
        var tree = new RequestTree(state);
        // With no pattern for the request the whole amount is missing, and the tree plan has no
        // crafts.
        if (this.rootPattern == null) {
            this.addMissing(this.request.what(), this.request.amount());
        } else {
            // The request is always crafted, never taken from stock.
            tree.produce(this.request.what(), this.rootPattern, this.request.amount());
            // Removes the crafted amount from the simulated stock, so that stock no longer counts
            // it as available for other uses.
            state.extract(this.request.what(), this.request.amount(), Actionable.MODULATE);
            state.addStackBytes(this.request.what(), this.request.amount(), 1);
        }
        // The tree path has no graph snapshot.
        return this.newPlan(state, multiplePaths, null);
    }

    private CraftingPlan newPlan(CraftingSimulationState state, boolean multiplePaths,
            @Nullable CraftingGraphDisplaySnapshot snapshot) {
        var missing = KeyCounter.checked();
        // A copy, so later clears of this.missing do not change a plan already built.
        missing.addAll(this.missing);
        return new CraftingPlan(this.request, state.bytes(), !missing.isEmpty(), multiplePaths,
                state.usedItems(), KeyCounter.checked(), missing, 0, state.crafting(), snapshot, List.of(), null,
                this.metrics, this);
    }

    /**
     * A short plan may still be met by running stock-conserving patterns on what the network
     * holds. A partial conversion lacks only the requested key, so it replaces the plan only when
     * the plan lacks more of that same key (the tree could not make it at all, as in a loop).
     */
    private CraftingPlan convertStock(CraftingPlan plan) throws InterruptedException {
        // A full conversion, when there is one, always replaces the short plan.
        var converted = CraftingStockConversion.tryPlan(plan, this);
        if (converted != null) {
            return converted;
        }
        var output = this.request.what();
        if (plan.missingItems().get(output) > 0) {
            var partial = CraftingStockConversion.tryPartialPlan(plan, this);
            // Example: a plan missing 5 of the request and a partial plan missing 2 gives the
            // partial one. A partial plan missing 5 or more keeps the original.
            if (partial != null && partial.missingItems().get(output) < plan.missingItems().get(output)) {
                return partial;
            }
        }
        return plan;
    }

    /**
     * The replay sees used and missing stock alike, so a missing amount the network still holds
     * beyond what the plan uses is taken from it instead. The tree leaves such amounts missing
     * only for keys it was crafting at the time: the request itself, or a key of a cycle. A loop
     * with no net output only turns such stock into itself, so a plan reporting one keeps its
     * missing items.
     */
    private CraftingPlan takeMissingFromNetwork(CraftingPlan plan) throws InterruptedException {
        var used = KeyCounter.checked();
        used.addAll(plan.usedItems());
        var missing = KeyCounter.checked();
        var moved = false;
        for (var entry : plan.missingItems()) {
            var key = entry.getKey();
            // Takes only what the network holds beyond what the plan already uses. With 10
            // missing, 30 in the network and 25 used, 5 move to used and 5 stay missing.
            var take = Math.min(entry.getLongValue(), Math.max(0, this.getNetworkAmount(key) - used.get(key)));
            if (take > 0) {
                used.add(key, take);
                moved = true;
            }
            if (entry.getLongValue() > take) {
                missing.add(key, entry.getLongValue() - take);
            }
        }
        // When nothing could be taken the plan is returned unchanged, without another replay.
        if (!moved) {
            return plan;
        }
        var result = plan.withContents(used, plan.emittedItems(), missing, plan.patternTimes(), this);
        CraftingCpuReplay.runs(result, this);
        return result;
    }

    /**
     * The tree asks for every input of a batch of crafts at once, so it overstates what a plan
     * lacks when inputs come back (a catalyst, a cycle's seed). The replay's own shortage of the
     * plan without missing items replaces the tree's when it is smaller.
     */
    private CraftingPlan replayedShortage(CraftingPlan plan) throws InterruptedException {
        // The same plan without missing items, so the replay measures its own shortage.
        var bare = plan.withContents(plan.usedItems(), plan.emittedItems(), KeyCounter.checked(), plan.patternTimes(),
                this);
        KeyCounter lacking;
        try {
            lacking = CraftingCpuReplay.lacking(bare, this);
        } catch (CraftingCalculationFailure unresolved) {
            // When the replay cannot settle the shortage, the tree's figure stands.
            return plan;
        }
        // Sums go through BigInteger so adding many large counts cannot overflow. A tree shortage
        // of 8 seeds against a replay lack of 1 takes the replay's figure.
        if (total(lacking).compareTo(total(plan.missingItems())) >= 0) {
            return plan;
        }
        var result = plan.withContents(plan.usedItems(), plan.emittedItems(), lacking, plan.patternTimes(), this);
        CraftingCpuReplay.runs(result, this);
        return result;
    }

    private static BigInteger total(KeyCounter counter) {
        var total = BigInteger.ZERO;
        for (var entry : counter) {
            total = total.add(BigInteger.valueOf(entry.getLongValue()));
        }
        return total;
    }

    /**
     * Takes from the network only the least stock the replay needed at the start, which a cycle's
     * tree count can overstate. Plans with allocations keep their stock, since a new plan would
     * lose them.
     */
    private CraftingPlan trimToRequired(CraftingPlan plan) throws InterruptedException {
        // Null from the replay means the needed stock is unknown, and the plan keeps what it uses.
        var required = CraftingCpuReplay.requiredStock(plan, this);
        if (required == null || !plan.inputAllocations().isEmpty() || !plan.remainderAllocations().isEmpty()
                || !plan.emittedItems().isEmpty()) {
            return plan;
        }
        var used = KeyCounter.checked();
        var smaller = false;
        var output = this.request.what();
        for (var entry : plan.usedItems()) {
            // Required stock counts what the crafts draw, not stock of the request that is still
            // there at the end and part of what is handed over, so that key keeps its amount.
            var need = entry.getKey().equals(output) ? entry.getLongValue()
                    : Math.min(entry.getLongValue(), required.get(entry.getKey()));
            smaller |= need < entry.getLongValue();
            // A key whose need trims to 0 is left out of the new used items.
            if (need > 0) {
                used.add(entry.getKey(), need);
            }
        }
        if (!smaller) {
            return plan;
        }
        var trimmed = plan.withContents(used, plan.emittedItems(), plan.missingItems(), plan.patternTimes(), this);
        // The dispatch order is copied onto the new plan, and the required stock is recorded with
        // it.
        trimmed.recordDispatchOrder(plan.dispatchOrder());
        trimmed.recordRequiredItems(required);
        return trimmed;
    }

    /**
     * The request tree: each key is first taken from the simulated stock (earlier outputs, then
     * the network), and what is left is crafted by the key's first pattern. A key requested again
     * while it is being crafted (a cycle) becomes a debt of the craft in progress, which then runs
     * more rounds; a debt the rounds cannot shrink is left missing, as the seed the cycle must
     * start from. A cycle that cannot gain its own key is reported to the player.
     */
    private final class RequestTree {
        private final CraftingSimulationState state;
        /**
         * pathKeys and pathPatterns are parallel stacks of the keys being produced and their
         * patterns, pushed and popped together by produce.
         */
        private final ObjectArrayList<AEKey> pathKeys = new ObjectArrayList<>();
        private final ObjectArrayList<IPatternDetails> pathPatterns = new ObjectArrayList<>();
        /**
         * Amounts of a key on the path that inner requests could not take from stock. The produce
         * call for that key collects them in its next round.
         */
        private final Object2LongOpenHashMap<AEKey> debts = new Object2LongOpenHashMap<>();

        RequestTree(CraftingSimulationState state) {
            this.state = state;
        }

        void request(AEKey key, long amount) throws InterruptedException {
            // Checking on every request lets a cancel stop even a deep tree quickly.
            handlePausing();
            var open = this.pathKeys.indexOf(key);
            // A key already on the path closes a cycle. Only a cycle that makes less of its key
            // than it takes is cut off here.
            if (open >= 0 && !this.gains(open, key)) {
                // Stock fed into such a loop only comes back as itself, so none is taken.
                reportCycle(this.cycleItems(open, key), this.pathPatterns.subList(open, this.pathPatterns.size()));
                addMissing(key, amount);
                return;
            }
            // Stock is used first. Only the rest is crafted, recorded as a debt or marked missing.
            var rest = amount - this.state.extract(key, amount, Actionable.MODULATE);
            if (rest <= 0) {
                return;
            }
            // A gaining cycle becomes a debt, which the outer produce for this key pays with extra
            // rounds instead of a nested craft.
            if (open >= 0) {
                this.debts.addTo(key, rest);
                return;
            }
            var pattern = firstPattern(key);
            if (pattern == null) {
                addMissing(key, rest);
                return;
            }
            this.produce(key, pattern, rest);
            // The crafted rest goes into the simulated stock in produce and is taken out here for
            // the caller.
            this.state.extract(key, rest, Actionable.MODULATE);
        }

        /**
         * Crafts rounds of the pattern until the stock holds amount more of key than at the start
         * and the debts the rounds' own inputs ran up on key are paid. Stock taken from the start
         * by those inputs (a seed from the network) is made back too. Rounds that fail to shrink
         * the shortfall several times in a row, or too many rounds, leave the shortfall missing.
         */
        void produce(AEKey key, IPatternDetails pattern, long amount) throws InterruptedException {
            // A pattern that does not actually make the key cannot help, so the whole amount is
            // missing.
            var perCraft = made(pattern, key);
            if (perCraft <= 0) {
                addMissing(key, amount);
                return;
            }
            this.pathKeys.add(key);
            this.pathPatterns.add(pattern);
            try {
                // The stock of the key before any round. Gains are measured against it, so stock
                // taken from below it by debts must be made back.
                var base = this.available(key);
                var unpaid = 0L;
                var previous = Long.MAX_VALUE;
                var stalled = 0;
                for (var round = 0; ; round++) {
                    // Debts recorded by this round's inputs are collected each round and added to
                    // what is still unpaid.
                    unpaid = Math.addExact(unpaid, this.debts.removeLong(key));
                    if (unpaid > 0) {
                        // Part or all of the unpaid debt is taken from stock, which lowers
                        // available in the next line.
                        unpaid -= this.state.extract(key, unpaid, Actionable.MODULATE);
                    }
                    // Example: amount 10, base 2, 7 now available and 3 unpaid gives 10 - 5 + 3 =
                    // 8 still to make.
                    var shortfall = Math.addExact(Math.subtractExact(amount, this.available(key) - base), unpaid);
                    if (shortfall <= 0) {
                        return;
                    }
                    // A round may gain nothing yet leave a part made in excess that the next
                    // round uses, so only a few rounds in a row without gain count as a stall.
                    stalled = shortfall >= previous ? stalled + 1 : 0;
                    // Either limit gives up and leaves the current shortfall missing.
                    if (stalled == STALL_ROUNDS || round == MAX_ROUNDS) {
                        addMissing(key, shortfall);
                        return;
                    }
                    // Holding the lowest shortfall so far means a shortfall that rises and falls
                    // back to that level still counts as a stall.
                    previous = Math.min(previous, shortfall);
                    // Rounds up the craft count: a shortfall of 8 with 3 made per craft runs 1 + 7
                    // / 3 = 3 crafts.
                    this.craft(pattern, 1 + (shortfall - 1) / perCraft);
                }
            } finally {
                // Popping in finally keeps both stacks in step even when a nested request throws.
                this.pathKeys.removeLast();
                this.pathPatterns.removeLast();
            }
        }

        private long available(AEKey key) {
            // A simulated extract of the largest amount gives everything held without changing the
            // stock.
            return this.state.extract(key, Long.MAX_VALUE, Actionable.SIMULATE);
        }

        private void craft(IPatternDetails pattern, long times) throws InterruptedException {
            for (var input : pattern.getInputs()) {
                var options = input.possibleInputs();
                if (options.length == 0) {
                    continue;
                }
                // One option is chosen for all the crafts of this input at once.
                var option = this.choose(options, input.getMultiplier(), times);
                var per = option.amount();
                // The number of templates is the input's multiplier times the craft count, so each
                // template is one per-option amount.
                var templates = KeyAmounts.multiply(option.what(), input.getMultiplier(), times);
                this.state.addStackBytes(option.what(), KeyAmounts.multiply(option.what(), per, input.getMultiplier()),
                        times);
                // When the option itself runs short, whole templates of held keys the input
                // accepts in its place are taken before any of it is crafted, as the replay would.
                var shortTemplates = templates - this.state.extract(option.what(), Long.MAX_VALUE, Actionable.SIMULATE) / per;
                // Substitutes are only looked up when the option is short. Otherwise the loop runs
                // over nothing.
                for (var key : shortTemplates > 0 ? this.state.findFuzzyTemplates(option.what()) : List.<AEKey>of()) {
                    if (shortTemplates <= 0) {
                        break;
                    }
                    if (key.equals(option.what()) || !input.isValid(key, level)) {
                        continue;
                    }
                    // Only whole templates of a substitute are taken, at the option's amount per
                    // template.
                    var take = Math.min(shortTemplates, this.state.extract(key, Long.MAX_VALUE, Actionable.SIMULATE) / per);
                    if (take > 0) {
                        this.state.extract(key, take * per, Actionable.MODULATE);
                        this.giveBack(input, key, take);
                        shortTemplates -= take;
                        // Templates met by substitutes are no longer requested of the option.
                        templates -= take;
                    }
                }
                // The option's remaining templates go through request, so stock, debts and
                // crafting apply to them as for any key.
                this.request(option.what(), KeyAmounts.multiply(option.what(), per, templates));
                this.giveBack(input, option.what(), templates);
            }
            // Outputs go in only after all inputs were met, so this batch cannot feed its own
            // inputs from its outputs.
            for (var output : pattern.getOutputs()) {
                this.state.insert(output.what(), KeyAmounts.multiply(output.what(), output.amount(), times),
                        Actionable.MODULATE);
            }
            this.state.addCrafting(pattern, times);
            this.state.addBytes(times);
        }

        /**
         * The container an input leaves per template taken of a key goes back into the stock.
         */
        private void giveBack(IPatternDetails.IInput input, AEKey key, long templates) {
            var container = input.getRemainingKey(key);
            // The container key comes from the input for the key actually taken. Zero templates
            // give back nothing.
            if (container != null && templates > 0) {
                this.state.insert(container, templates, Actionable.MODULATE);
            }
        }

        /**
         * The first option the stock covers, else the first one a pattern makes, else the
         * encoded one.
         */
        private GenericStack choose(GenericStack[] options, long multiplier, long times) {
            // A single option is taken as it is, with no stock check.
            if (options.length == 1) {
                return options[0];
            }
            for (var option : options) {
                var amount = KeyAmounts.multiply(option.what(),
                        KeyAmounts.multiply(option.what(), option.amount(), multiplier), times);
                // The check covers the whole batch (amount × multiplier × craft count), not one
                // craft.
                if (this.state.extract(option.what(), amount, Actionable.SIMULATE) >= amount) {
                    return option;
                }
            }
            for (var option : options) {
                if (firstPattern(option.what()) != null) {
                    return option;
                }
            }
            return options[0];
        }

        /**
         * Whether going once round the cycle from pathKeys[open] back to key makes more of key
         * than it takes: the product over its patterns of input taken per output made is below
         * one.
         */
        private boolean gains(int open, AEKey key) {
            var taken = BigInteger.ONE;
            var made = BigInteger.ONE;
            for (var i = open; i < this.pathKeys.size(); i++) {
                var pattern = this.pathPatterns.get(i);
                // The last key on the path is made from the key that closes the cycle.
                var next = i + 1 < this.pathKeys.size() ? this.pathKeys.get(i + 1) : key;
                var produced = this.pathKeys.get(i);
                // Only an input's first option counts toward what a step takes, as in consumed.
                taken = taken.multiply(BigInteger.valueOf(consumed(pattern, next)));
                // A step that also takes back its own key, other than the one closing the cycle,
                // gains only the difference.
                var own = next.equals(produced) ? 0 : consumed(pattern, produced);
                // A step that takes back as much of its key as it makes, or more, gains 0, which
                // makes the whole cycle fail the test.
                made = made.multiply(BigInteger.valueOf(Math.max(0, made(pattern, produced) - own)));
            }
            // Example: a pattern making 2 X from 1 Y and one making 1 Y from 1 X give taken 1 and
            // made 2, so the cycle gains. The products use BigInteger so long cycles cannot
            // overflow.
            return taken.compareTo(made) < 0;
        }

        private List<AEKey> cycleItems(int open, AEKey key) {
            // The key that closes the cycle is appended again, so a cycle X, Y back to X lists X,
            // Y, X.
            var items = new ObjectArrayList<AEKey>(this.pathKeys.subList(open, this.pathKeys.size()));
            items.add(key);
            return items;
        }
    }

    private static long made(IPatternDetails pattern, AEKey key) {
        var made = 0L;
        for (var output : pattern.getOutputs()) {
            if (output.what().equals(key)) {
                // Outputs of the same key add up, and a sum beyond a long throws.
                made = Math.addExact(made, output.amount());
            }
        }
        return made;
    }

    private static long consumed(IPatternDetails pattern, AEKey key) {
        var taken = 0L;
        for (var input : pattern.getInputs()) {
            var options = input.possibleInputs();
            // Only an input's first option is matched against the key, and its amount is scaled by
            // the multiplier.
            if (options.length > 0 && options[0].what().equals(key)) {
                taken = Math.addExact(taken, Math.multiplyExact(options[0].amount(), input.getMultiplier()));
            }
        }
        return taken;
    }

    @Nullable
    private IPatternDetails firstPattern(AEKey key) {
        // The first pattern in the lookup order is used, or null when there is none.
        for (var pattern : this.getCraftingFor(key)) {
            return pattern;
        }
        return null;
    }

    /**
     * Tells the player about a loop that cannot make its own key, naming where its machines
     * stand; the first such loop is enough.
     */
    private void reportCycle(List<AEKey> items, List<IPatternDetails> patterns) {
        // The first cycle reported keeps its text. Later cycles add nothing to problems.
        if (this.problems.isEmpty()) {
            this.problems.addAll(NoNetOutputCycle.of(List.copyOf(items), List.copyOf(patterns))
                    .locate(this.machines)
                    .describe());
        }
    }

    /**
     * A cooperative cancellation point for the calculation and the helpers it drives.
     */
    public void handlePausing() throws InterruptedException {
        // Both a cancel call and thread interruption stop the calculation with the same exception.
        if (this.cancelled || Thread.currentThread().isInterrupted()) {
            throw new InterruptedException("Crafting calculation cancelled");
        }
    }

    /**
     * The least crafts a pattern runs on the indexed path: the request is crafted at least once,
     * even when stock could answer it.
     */
    public long minimumCrafts(IPatternDetails pattern) {
        // Compared by identity with the root pattern. Every other pattern may run zero times.
        return pattern == this.rootPattern ? 1 : 0;
    }

    public void addMissing(AEKey key, long amount) {
        // Zero and negative amounts are ignored, so callers can pass a computed shortfall as it
        // is.
        if (amount > 0) {
            this.missing.add(key, amount);
        }
    }

    @Nullable
    World getLevel() {
        return this.level;
    }

    long executionSession() {
        // Without caches the session is always 0.
        return this.caches == null ? 0 : this.caches.session();
    }

    long getRecursiveIngredientReserveAmount() {
        return this.recursiveIngredientReserve;
    }

    @Nullable
    CraftingExecutionCache executionCache() {
        return this.caches == null ? null : this.caches.execution();
    }

    @Nullable
    CraftingPatternStructure patternStructure(IPatternDetails pattern) {
        // Without caches the structure is captured again on every call.
        return this.caches == null ? CraftingPatternStructure.capture(pattern)
                : this.caches.patternStructures().get(pattern);
    }

    CraftingAssemblerSimulation assemblerSimulation(IAssemblerPattern pattern) {
        // Synchronized because helpers may ask for simulations from more than one thread. The
        // lambda casts because computeIfAbsent passes the map's key type.
        synchronized (this.assemblers) {
            return this.assemblers.computeIfAbsent(pattern,
                    p -> new CraftingAssemblerSimulation((IAssemblerPattern) p, this.level));
        }
    }

    /**
     * Runs a stage and adds its time to the plan's metrics under the label.
     */
    <T> T timed(String label, Stage<T> stage) throws InterruptedException {
        var started = System.nanoTime();
        try {
            return stage.run();
        } finally {
            // The time is recorded in finally, so a stage that throws or is cancelled still adds
            // its time. Repeated labels add up.
            this.metrics.record(label, System.nanoTime() - started);
        }
    }

    Iterable<IPatternDetails> getCraftingFor(AEKey key) {
        Iterable<IPatternDetails> result = this.patterns.apply(key);
        // A null from the pattern function counts as no patterns.
        return result == null ? List.of() : result;
    }

    long getNetworkAmount(AEKey key) {
        // Reads the grid's real stock, not the simulated state, so earlier simulated takes do not
        // lower it.
        return this.stock.get(key);
    }

    /**
     * What a pattern's crafting grid leaves behind for one craft of its encoded inputs, computed
     * once per pattern (through runOnMainThread, since vanilla recipe code is the server thread's).
     */
    static Iterable<ItemStack> defaultRemainders(IPatternDetails pattern, Supplier<? extends Iterable<ItemStack>> compute) {
        // A cached list is returned at once. Otherwise compute runs once more and its result is
        // cached.
        var known = REMAINDERS.get(pattern);
        if (known != null) {
            return known;
        }
        var items = new ObjectArrayList<ItemStack>();
        for (var stack : runOnMainThread(compute::get)) {
            items.add(stack);
        }
        // The stacks are copied into a read-only list, so callers cannot change the cached entry.
        var result = Collections.unmodifiableList(items);
        REMAINDERS.put(pattern, result);
        return result;
    }

    /**
     * Checks that every amount is positive where it must be and that the plan's totals (stock
     * plus every pattern's inputs and outputs over its crafts) fit a long; throws
     * ArithmeticException otherwise.
     */
    static void validateAmounts(CraftingPlan plan) {
        var totals = KeyCounter.checked();
        // A negative amount in any of the three counters fails at once.
        for (var counter : List.of(plan.usedItems(), plan.emittedItems(), plan.missingItems())) {
            for (var entry : counter) {
                if (entry.getLongValue() < 0) {
                    throw new ArithmeticException("Negative amount in a crafting plan");
                }
                totals.add(entry.getKey(), entry.getLongValue());
            }
        }
        for (var entry : Object2LongMaps.fastIterable(plan.patternTimes())) {
            var times = entry.getLongValue();
            // A pattern recorded with zero or fewer crafts fails too.
            if (times <= 0) {
                throw new ArithmeticException("Non-positive craft count in a crafting plan");
            }
            for (var input : entry.getKey().getInputs()) {
                // Every option of an input is counted, not just the chosen one, so the check also
                // bounds totals for any option the plan could pick.
                for (var option : input.possibleInputs()) {
                    totals.add(option.what(), KeyAmounts.multiply(option.what(), times,
                            KeyAmounts.multiply(option.what(), option.amount(), input.getMultiplier())));
                }
            }
            for (var output : entry.getKey().getOutputs()) {
                totals.add(output.what(), KeyAmounts.multiply(output.what(), output.amount(), times));
            }
        }
    }

    static boolean isCalculationThread() {
        return CALCULATION_THREAD.get();
    }

    /**
     * Runs the supplier as the server thread would. Nothing here hands work to the server thread,
     * so it runs on this thread, which for that time does not count as a calculation thread: a
     * caller that checks again (CraftingCpuReplay.takeOnce hands itself over) then runs instead of
     * handing over once more.
     */
    static <T> T runOnMainThread(Supplier<T> supplier) {
        // Off the calculation threads the supplier runs directly.
        if (!isCalculationThread()) {
            return supplier.get();
        }
        // The flag is cleared only for the supplier's run and restored in finally, even when the
        // supplier throws.
        CALCULATION_THREAD.set(false);
        try {
            return supplier.get();
        } finally {
            CALCULATION_THREAD.set(true);
        }
    }
}
