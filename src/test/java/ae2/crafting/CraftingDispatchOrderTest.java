/*
 * Checks CraftingDispatchOrder, which limits how many crafts a crafting CPU may push for each
 * pattern so that a cycle's seed is used in the planned order. A plan's order is pushed in two
 * parts with a save and load between them, the load is compared against the tasks still to run,
 * and a batch of two plans is pushed in sequence. The last test checks that an unordered order
 * keeps one seed back for its cycle when another pattern also wants that item.
 */
package ae2.crafting;

import static ae2.crafting.CraftingCalculationTest.a;
import static ae2.crafting.CraftingCalculationTest.b;
import static ae2.crafting.CraftingCalculationTest.stack;
import static ae2.crafting.CraftingCalculationTest.x;
import static ae2.crafting.CraftingCalculationTest.y;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import ae2.api.config.Actionable;
import ae2.api.crafting.IPatternDetails;
import ae2.api.stacks.AEKey;
import ae2.api.stacks.KeyCounter;
import ae2.crafting.inv.ICraftingInventory;

import it.unimi.dsi.fastutil.objects.Object2LongOpenHashMap;

import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class CraftingDispatchOrderTest {
    @BeforeAll
    static void registerItems() {
        CraftingCalculationTest.registerItems();
    }

    /**
     * Pushes whatever the order allows, as a crafting CPU does each tick, until the budget of
     * pushes is spent or nothing is eligible; returns the crafts pushed per pattern.
     */
    private static Object2LongOpenHashMap<IPatternDetails> push(CraftingDispatchOrder order,
            List<IPatternDetails> patterns, int pushes) {
        var pushed = new Object2LongOpenHashMap<IPatternDetails>();
        var progress = true;
        while (progress && pushes > 0) {
            progress = false;
            for (var pattern : patterns) {
                // Asks for at most three crafts per push, so a long run is spread over several
                // pushes.
                var crafts = order.limit(pattern, 3);
                // Because of short-circuit evaluation the budget only goes down when the order
                // allows a craft. The first push turned away for lack of budget is not accepted.
                if (crafts > 0 && pushes-- > 0) {
                    order.accepted(pattern, crafts);
                    pushed.addTo(pattern, crafts);
                    progress = true;
                }
            }
        }
        return pushed;
    }

    /** A plan's recorded order is pushed to the end, also across a save and load. */
    @Test
    void runsAPlansOrderAcrossASaveAndLoad() throws InterruptedException {
        var grid = new CraftingCalculationTest.Grid();
        var toB = grid.pattern(List.of(stack(a, 1), stack(x, 1)), List.of(stack(b, 1)));
        var toA = grid.pattern(List.of(stack(b, 1)), List.of(stack(a, 2)));
        grid.stock.add(x, 100);
        grid.stock.add(a, 1);
        var plan = grid.plan(a, 20);
        // The position in this list is the index saved for each pattern, so loading needs the same
        // list in the same order.
        List<IPatternDetails> patterns = List.of(toA, toB);

        var order = new CraftingDispatchOrder(CraftingDispatchOrder.forPlan(plan));
        // The cycle starts with its seed: only toB may run first.
        assertEquals(0, order.limit(toA, 64));
        assertEquals(1, order.limit(toB, 64));
        // Accepting more crafts than the order just allowed is an error, not a silent clamp.
        assertThrows(IllegalStateException.class, () -> order.accepted(toB, 2));

        // Seven pushes cover only part of the plan's 20 crafts per pattern.
        var first = push(order, patterns, 7);
        var remaining = new Object2LongOpenHashMap<IPatternDetails>();
        for (var pattern : patterns) {
            // Remaining is the plan's count minus what the first part pushed. The load below must
            // match it exactly.
            remaining.put(pattern, plan.patternTimes().getLong(pattern) - first.getLong(pattern));
        }
        // Patterns are saved by their index in the list. Loading needs that list and the number of
        // crafts each pattern still has to run.
        var saved = order.writeToNBT(patterns::indexOf);
        var loaded = CraftingDispatchOrder.readFromNBT(saved, patterns, remaining::getLong);
        var rest = push(loaded, patterns, Integer.MAX_VALUE);
        assertEquals(remaining, rest);

        // A save that does not match the tasks still to run is refused.
        remaining.addTo(toA, 1);
        assertThrows(IllegalArgumentException.class,
                () -> CraftingDispatchOrder.readFromNBT(saved, patterns, remaining::getLong));

        // Two plans run as one job dispatch one after the other.
        var batch = new BatchCraftingPlan(List.of(plan, plan));
        var both = push(new CraftingDispatchOrder(CraftingDispatchOrder.forPlan(batch)), patterns, Integer.MAX_VALUE);
        assertEquals(new Object2LongOpenHashMap<>(batch.patternTimes()), both);
    }

    @Test
    void anUnorderedBatchKeepsACyclesSeedFromOtherPatterns() {
        var grid = new CraftingCalculationTest.Grid();
        var seed = a;
        var grow = grid.pattern(List.of(stack(seed, 1), stack(x, 1)), List.of(stack(seed, 2)));
        var use = grid.pattern(List.of(stack(seed, 1)), List.of(stack(y, 1)));
        // Unordered with a limit of 3 per pattern, so neither pattern waits for the other.
        var order = new CraftingDispatchOrder(CraftingDispatchOrder.unordered(List.of(grow, use), p -> 3));
        var stock = new KeyCounter();
        stock.add(seed, 3);
        // A minimal inventory backed by a KeyCounter. Simulated extraction leaves the stock alone,
        // and each input matches only itself.
        ICraftingInventory inventory = new ICraftingInventory() {
            @Override
            public void insert(AEKey what, long amount, Actionable mode) {
                stock.add(what, amount);
            }

            @Override
            public long extract(AEKey what, long amount, Actionable mode) {
                var taken = Math.min(amount, stock.get(what));
                if (mode == Actionable.MODULATE) stock.add(what, -taken);
                return taken;
            }

            @Override
            public Iterable<AEKey> findFuzzyTemplates(AEKey input) {
                return List.of(input);
            }
        };

        // Both may run now; the consumer outside the cycle leaves one seed for it.
        assertEquals(3, order.limit(use, 64));
        // use asks for five seed items with three in stock and gets two. One is held back for
        // grow, which is in the cycle.
        assertEquals(2, order.protect(use, inventory).extract(seed, 5, Actionable.MODULATE));
        // grow is allowed the seed that use had to leave.
        assertEquals(1, order.protect(grow, inventory).extract(seed, 5, Actionable.MODULATE));
    }
}
