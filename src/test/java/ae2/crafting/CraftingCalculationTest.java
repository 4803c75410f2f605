/*
 * Runs CraftingCalculation on small grids made of encoded processing patterns and stock. It checks
 * crafts per pattern, used and missing items, how cycles are seeded, dispatch order caching, loop
 * problem lines, pruning of surplus crafts, substitutes, and overflow or cancellation. Grid holds
 * the producers by output, the stock and the caches, and builds each calculation the same way, so
 * every test only declares its patterns and stock. The keys a to z are registered once and also
 * used by CraftingDispatchOrderTest.
 */
package ae2.crafting;

import static ae2.crafting.pattern.PatternsTest.WORLD;
import static ae2.crafting.pattern.PatternsTest.item;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ae2.api.crafting.IPatternDetails;
import ae2.api.crafting.PatternDetailsHelper;
import ae2.api.stacks.AEItemKey;
import ae2.api.stacks.AEKey;
import ae2.api.stacks.GenericStack;
import ae2.api.stacks.KeyCounter;
import ae2.crafting.execution.CraftingSupplierLocation;
import ae2.crafting.pattern.PatternsTest;

import it.unimi.dsi.fastutil.objects.Object2LongOpenHashMap;
import it.unimi.dsi.fastutil.objects.Object2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.objects.ObjectArrayList;

import java.util.List;
import java.util.Map;
import java.util.function.Function;

import net.minecraft.util.text.ITextComponent;
import net.minecraft.util.text.TextComponentString;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The planner on the mod's own encoded patterns, decoded as a pattern provider decodes them. */
class CraftingCalculationTest {
    /**
     * Shared with CraftingDispatchOrderTest. They are filled only once, however many classes call
     * registerItems.
     */
    static AEItemKey a, b, c, w, x, y, z;

    /**
     * A grid's patterns by primary output, its stock and caches, handed to the planner as
     * CraftingService.createCalculation hands them.
     */
    static final class Grid {
        /**
         * Patterns are found only under their primary output, so makeY further down is offered for
         * y and not for z.
         */
        private final Object2ObjectOpenHashMap<AEKey, List<IPatternDetails>> producers = new Object2ObjectOpenHashMap<>();
        final KeyCounter stock = new KeyCounter();
        /**
         * One cache object is kept across every plan made on this grid. The cycle test depends on
         * this to see a cached dispatch order on its second plan.
         */
        final CraftingCalculation.Caches caches = new CraftingCalculation.Caches();
        /**
         * The default gives every pattern no machine. Only the loop test swaps it, to see machine
         * locations in the problem lines.
         */
        Function<IPatternDetails, CraftingTreeProcess.MachineInfo> machines = pattern -> CraftingTreeProcess.MachineInfo.NONE;

        /** A processing pattern item taking the inputs and giving the outputs, decoded. */
        IPatternDetails pattern(List<GenericStack> inputs, List<GenericStack> outputs) {
            // Encodes and then decodes through the same helpers a pattern item uses, with an empty
            // category, so the planner gets real decoded patterns.
            return this.add(PatternDetailsHelper.decodePattern(
                    PatternDetailsHelper.encodeProcessingPattern(inputs, outputs, ""), WORLD));
        }

        IPatternDetails add(IPatternDetails pattern) {
            // Several patterns may produce the same key. They stay in the order they were added,
            // and the conversion test relies on this to check which one the planner picks.
            this.producers.computeIfAbsent(pattern.getPrimaryOutput().what(), k -> new ObjectArrayList<>()).add(pattern);
            return pattern;
        }

        CraftingCalculation calculation(AEKey what, long amount) {
            // Keys that nothing produces get an empty list, so the planner sees them as raw
            // materials to take from stock or report missing.
            return new CraftingCalculation(WORLD, stack(what, amount), key -> this.producers.getOrDefault(key, List.of()),
                    this.stock, this.caches, 0, this.machines);
        }

        CraftingPlan plan(AEKey what, long amount) throws InterruptedException {
            // run() plans on the calling thread. The substitutes test uses start() instead to plan
            // on a calculation thread.
            return this.calculation(what, amount).run();
        }
    }

    @BeforeAll
    static void registerItems() {
        // Decoding needs the mod's pattern items, and the keys registered items.
        PatternsTest.registerItemsAndRecipes();
        // registerItems runs once per class that calls it, and registering the same item names
        // twice must not happen.
        if (a == null) {
            a = AEItemKey.of(item("calculation_a"));
            b = AEItemKey.of(item("calculation_b"));
            c = AEItemKey.of(item("calculation_c"));
            w = AEItemKey.of(item("calculation_w"));
            x = AEItemKey.of(item("calculation_x"));
            y = AEItemKey.of(item("calculation_y"));
            z = AEItemKey.of(item("calculation_z"));
        }
    }

    static GenericStack stack(AEKey key, long amount) {
        return new GenericStack(key, amount);
    }

    /**
     * Copies patternTimes into a plain map so that Map.equals can compare it with a Map.of
     * literal.
     */
    private static Map<IPatternDetails, Long> times(CraftingPlan plan) {
        return new Object2LongOpenHashMap<>(plan.patternTimes());
    }

    /**
     * Leaves out zero counts, so a key that is present but zero does not break equality with
     * Map.of.
     */
    private static Map<AEKey, Long> amounts(KeyCounter counter) {
        var result = new Object2LongOpenHashMap<AEKey>();
        counter.forEach((key, amount) -> {
            if (amount != 0) result.put(key, amount);
        });
        return result;
    }

    /** A plan with enough stock: its counts, and a replay on a crafting CPU that runs it through. */
    @Test
    void plansARequestOnPatternsAndStock() throws InterruptedException {
        var grid = new Grid();
        // Two x make one y, so three y need three crafts and six x, exactly the stock added below.
        var pattern = grid.pattern(List.of(stack(x, 2)), List.of(stack(y, 1)));
        grid.stock.add(x, 6);

        var plan = grid.plan(y, 3);
        assertEquals(Map.of(pattern, 3L), times(plan));
        assertEquals(Map.of(x, 6L), amounts(plan.usedItems()));
        assertTrue(plan.missingItems().isEmpty());
        assertFalse(plan.simulation());
        // A chain without alternatives or cycles goes the indexed way, which leaves its graph.
        assertNotNull(plan.graph());
        // Replays the plan on a crafting CPU, using a second calculation of the same request, and
        // expects the CPU to run it to the end.
        assertTrue(CraftingCpuReplay.runs(plan, grid.calculation(y, 3)));
    }

    @Test
    void aSeededCycleRecordsItsDispatchOrderAndIsAnsweredFromTheCacheNextTime() throws InterruptedException {
        var grid = new Grid();
        // One toB and one toA together turn one a and one x into two a, a net gain of one a per x.
        // Twenty rounds give 20 a, take 20 x, and use the single a in stock to start the first
        // round.
        var toB = grid.pattern(List.of(stack(a, 1), stack(x, 1)), List.of(stack(b, 1)));
        var toA = grid.pattern(List.of(stack(b, 1)), List.of(stack(a, 2)));
        grid.stock.add(x, 100);
        grid.stock.add(a, 1);

        var plan = grid.plan(a, 20);
        assertEquals(Map.of(toB, 20L, toA, 20L), times(plan));
        assertEquals(Map.of(x, 20L, a, 1L), amounts(plan.usedItems()));
        assertFalse(plan.dispatchOrder().isEmpty());
        // The first plan on fresh caches finds its dispatch order by itself.
        assertFalse(plan.hasCachedDispatchOrder());

        var again = grid.plan(a, 20);
        // The same request on the same caches finds the order in the cache, and the items it
        // requires still match what the first plan used.
        assertTrue(again.hasCachedDispatchOrder());
        assertEquals(Map.of(x, 20L, a, 1L), amounts(again.requiredItems()));

        // New patterns on the grid retire the cached proofs.
        grid.caches.patternsChanged();
        assertFalse(grid.plan(a, 20).hasCachedDispatchOrder());
    }

    @Test
    void aCycleWithoutItsSeedLacksIt() throws InterruptedException {
        var grid = new Grid();
        // grow also yields one a net per craft, so four crafts cover the request. With no a in
        // stock, the single seed is reported missing.
        var grow = grid.pattern(List.of(stack(a, 1), stack(x, 1)), List.of(stack(a, 2)));
        grid.stock.add(x, 10);

        var plan = grid.plan(a, 4);
        assertEquals(Map.of(grow, 4L), times(plan));
        assertEquals(Map.of(a, 1L), amounts(plan.missingItems()));
    }

    @Test
    void aLoopWithNoNetOutputIsReported() throws InterruptedException {
        var grid = new Grid();
        // a and b only turn into each other one for one, so this loop can never add an a, and all
        // five are missing.
        var makeA = grid.pattern(List.of(stack(b, 1)), List.of(stack(a, 1)));
        grid.pattern(List.of(stack(a, 1)), List.of(stack(b, 1)));
        var group = new CraftingTreeProcess.Group(new TextComponentString("Smelter"));
        // Only makeA gets a machine group with a location. The loop's other pattern keeps NONE,
        // which produces the last line below.
        grid.machines = pattern -> pattern != makeA ? CraftingTreeProcess.MachineInfo.NONE
                : new CraftingTreeProcess.MachineInfo(List.of(group),
                        Map.of(group, List.of(new CraftingSupplierLocation(1, 2, 3, -1))));

        var plan = grid.plan(a, 5);
        assertEquals(Map.of(a, 5L), amounts(plan.missingItems()));
        // The chain line, then one line per pattern of the loop: placed, or not in any machine.
        var lines = plan.problems().stream().map(ITextComponent::func_150260_c).toList();
        assertEquals(3, lines.size());
        assertTrue(lines.get(0).contains("loop with no net output"));
        // The location's first three values appear as written, and its last value shows up as
        // the_nether, as this check expects.
        assertTrue(lines.get(1).contains("in Smelter at 1, 2, 3 in the_nether"));
        assertTrue(lines.get(2).contains("not in any machine"));
    }

    @Test
    void surplusCraftsArePruned() throws InterruptedException {
        var grid = new Grid();
        // root needs one z and one y. makeY gives both at once, so the z-from-w pattern is not
        // needed and w stays in stock.
        var root = grid.pattern(List.of(stack(z, 1), stack(y, 1)), List.of(stack(c, 1)));
        grid.pattern(List.of(stack(w, 1)), List.of(stack(z, 1)));
        var makeY = grid.pattern(List.of(stack(x, 1)), List.of(stack(y, 1), stack(z, 1)));
        grid.stock.add(x, 1);
        grid.stock.add(w, 1);

        var plan = grid.plan(c, 1);
        assertEquals(Map.of(root, 1L, makeY, 1L), times(plan));
        // Only the one x is used; the w in stock is left unused.
        assertEquals(Map.of(x, 1L), amounts(plan.usedItems()));
    }

    @Test
    void stockConversionMeetsARequestTheTreeCannot() throws InterruptedException {
        var grid = new Grid();
        // This producer of b is added first but needs c, and there is no c in stock. The second
        // producer turns the eight a into four b.
        grid.pattern(List.of(stack(c, 1)), List.of(stack(b, 1)));
        var convert = grid.pattern(List.of(stack(a, 2)), List.of(stack(b, 1)));
        grid.stock.add(a, 8);

        var plan = grid.plan(b, 4);
        assertEquals(Map.of(convert, 4L), times(plan));
        assertEquals(Map.of(a, 8L), amounts(plan.usedItems()));
        assertTrue(plan.missingItems().isEmpty());
    }

    @Test
    void aCraftingPatternTakesAcceptedSubstitutesFromStock() throws Exception {
        var grid = new Grid();
        // Two planks, each oak as encoded or birch as the recipe accepts, make four sticks.
        var pattern = grid.add(PatternsTest.stickPattern(true));
        var oak = AEItemKey.of(PatternsTest.oak);
        var birch = AEItemKey.of(PatternsTest.birch);
        var stick = AEItemKey.of(PatternsTest.stick);
        grid.stock.add(oak, 2);
        grid.stock.add(birch, 2);

        // Eight sticks at four per craft need two crafts and four planks. The stock holds two oak
        // and two birch, and the plan uses them all.
        var plan = grid.plan(stick, 8);
        assertEquals(Map.of(pattern, 2L), times(plan));
        assertEquals(Map.of(oak, 2L, birch, 2L), amounts(plan.usedItems()));
        assertTrue(plan.missingItems().isEmpty());
        // On a calculation thread the replay hands the pattern's grid work over to run as the
        // server thread would, once.
        assertEquals(Map.of(pattern, 2L), times(grid.calculation(stick, 8).start().get()));
    }

    @Test
    void overflowAndCancellationStopThePlanner() {
        var grid = new Grid();
        grid.pattern(List.of(stack(x, 2)), List.of(stack(y, 1)));

        // A request of Long.MAX_VALUE y needs twice as many x, which does not fit in a long, so
        // the planner stops with a failure message and not a wrong count.
        var failure = assertThrows(CraftingCalculationFailure.class, () -> grid.plan(y, Long.MAX_VALUE));
        assertTrue(failure.getPlayerMessages().getFirst().func_150260_c().contains("too large to count"));

        var cancelled = grid.calculation(y, 1);
        // Cancelled before run() is called, so run() throws as soon as it starts.
        cancelled.cancel();
        assertThrows(InterruptedException.class, cancelled::run);
    }
}
