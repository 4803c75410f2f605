package ae2.crafting;

import static ae2.crafting.TestPatterns.key;
import static ae2.crafting.TestPatterns.stack;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ae2.api.crafting.IPatternDetails;
import ae2.api.stacks.AEItemKey;
import ae2.api.stacks.AEKey;
import ae2.api.stacks.KeyCounter;

import it.unimi.dsi.fastutil.objects.Object2LongOpenHashMap;

import java.util.List;
import java.util.Map;

import ae2.crafting.execution.CraftingSupplierLocation;

import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;
import net.minecraft.util.text.ITextComponent;
import net.minecraft.util.text.TextComponentString;

import org.junit.jupiter.api.Test;

class CraftingCalculationTest {
    private static Map<IPatternDetails, Long> times(CraftingPlan plan) {
        return new Object2LongOpenHashMap<>(plan.patternTimes());
    }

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
        var grid = new TestPatterns();
        var x = key("x");
        var y = key("y");
        var pattern = grid.pattern(List.of(stack(x, 2)), List.of(stack(y, 1)));
        grid.stock.add(x, 6);

        var plan = grid.plan(y, 3);
        assertEquals(Map.of(pattern, 3L), times(plan));
        assertEquals(Map.of(x, 6L), amounts(plan.usedItems()));
        assertTrue(plan.missingItems().isEmpty());
        assertFalse(plan.simulation());
        // A chain without alternatives or cycles goes the indexed way, which leaves its graph.
        assertNotNull(plan.graph());
        assertTrue(CraftingCpuReplay.runs(plan, grid.calculation(y, 3)));
    }

    @Test
    void aSeededCycleRecordsItsDispatchOrderAndIsAnsweredFromTheCacheNextTime() throws InterruptedException {
        var grid = new TestPatterns();
        var a = key("a");
        var b = key("b");
        var x = key("x");
        var toB = grid.pattern(List.of(stack(a, 1), stack(x, 1)), List.of(stack(b, 1)));
        var toA = grid.pattern(List.of(stack(b, 1)), List.of(stack(a, 2)));
        grid.stock.add(x, 100);
        grid.stock.add(a, 1);

        var plan = grid.plan(a, 20);
        assertEquals(Map.of(toB, 20L, toA, 20L), times(plan));
        assertEquals(Map.of(x, 20L, a, 1L), amounts(plan.usedItems()));
        assertFalse(plan.dispatchOrder().isEmpty());
        assertFalse(plan.hasCachedDispatchOrder());

        var again = grid.plan(a, 20);
        assertTrue(again.hasCachedDispatchOrder());
        assertEquals(Map.of(x, 20L, a, 1L), amounts(again.requiredItems()));

        // New patterns on the grid retire the cached proofs.
        grid.caches.patternsChanged();
        assertFalse(grid.plan(a, 20).hasCachedDispatchOrder());
    }

    @Test
    void aCycleWithoutItsSeedLacksIt() throws InterruptedException {
        var grid = new TestPatterns();
        var seed = key("seed");
        var x = key("x");
        var grow = grid.pattern(List.of(stack(seed, 1), stack(x, 1)), List.of(stack(seed, 2)));
        grid.stock.add(x, 10);

        var plan = grid.plan(seed, 4);
        assertEquals(Map.of(grow, 4L), times(plan));
        assertEquals(Map.of(seed, 1L), amounts(plan.missingItems()));
    }

    @Test
    void aLoopWithNoNetOutputIsReported() throws InterruptedException {
        var grid = new TestPatterns();
        var a = key("a");
        var b = key("b");
        var makeA = grid.pattern(List.of(stack(b, 1)), List.of(stack(a, 1)));
        grid.pattern(List.of(stack(a, 1)), List.of(stack(b, 1)));
        var group = new CraftingTreeProcess.Group(new TextComponentString("Smelter"));
        grid.machines = pattern -> pattern != makeA ? CraftingTreeProcess.MachineInfo.NONE
                : new CraftingTreeProcess.MachineInfo(List.of(group),
                        Map.of(group, List.of(new CraftingSupplierLocation(1, 2, 3, -1))));

        var plan = grid.plan(a, 5);
        assertEquals(Map.of(a, 5L), amounts(plan.missingItems()));
        // The chain line, then one line per pattern of the loop: placed, or not in any machine.
        var lines = plan.problems().stream().map(ITextComponent::func_150260_c).toList();
        assertEquals(3, lines.size());
        assertTrue(lines.get(0).contains("loop with no net output"));
        assertTrue(lines.get(1).contains("in Smelter at 1, 2, 3 in the_nether"));
        assertTrue(lines.get(2).contains("not in any machine"));
    }

    @Test
    void surplusCraftsArePruned() throws InterruptedException {
        var grid = new TestPatterns();
        var x = key("x");
        var w = key("w");
        var y = key("y");
        var z = key("z");
        var out = key("out");
        var root = grid.pattern(List.of(stack(z, 1), stack(y, 1)), List.of(stack(out, 1)));
        var makeZ = grid.pattern(List.of(stack(w, 1)), List.of(stack(z, 1)));
        var makeY = grid.pattern(List.of(stack(x, 1)), List.of(stack(y, 1), stack(z, 1)));
        grid.stock.add(x, 1);
        grid.stock.add(w, 1);

        var plan = grid.plan(out, 1);
        assertEquals(Map.of(root, 1L, makeY, 1L), times(plan));
        assertEquals(Map.of(x, 1L), amounts(plan.usedItems()));
    }

    @Test
    void stockConversionMeetsARequestTheTreeCannot() throws InterruptedException {
        var grid = new TestPatterns();
        var a = key("a");
        var b = key("b");
        var c = key("c");
        grid.pattern(List.of(stack(c, 1)), List.of(stack(b, 1)));
        var convert = grid.pattern(List.of(stack(a, 2)), List.of(stack(b, 1)));
        grid.stock.add(a, 8);

        var plan = grid.plan(b, 4);
        assertEquals(Map.of(convert, 4L), times(plan));
        assertEquals(Map.of(a, 8L), amounts(plan.usedItems()));
        assertTrue(plan.missingItems().isEmpty());
    }

    @Test
    void anAssemblerPatternTakesAcceptedSubstitutesFromStock() throws Exception {
        var grid = new TestPatterns();
        var planks = new Item().func_77655_b("planks");
        AEKey oak = AEItemKey.of(new ItemStack(planks, 1, 0));
        AEKey birch = AEItemKey.of(new ItemStack(planks, 1, 1));
        var stick = key("stick");
        var pattern = grid.assembler(List.of(stack(oak, 1)), List.of(stack(stick, 1)), true);
        grid.stock.add(oak, 1);
        grid.stock.add(birch, 1);

        var plan = grid.plan(stick, 2);
        assertEquals(Map.of(pattern, 2L), times(plan));
        assertEquals(Map.of(oak, 1L, birch, 1L), amounts(plan.usedItems()));
        assertTrue(plan.missingItems().isEmpty());
        // On a calculation thread the replay hands the assembler's grid work over to run as the
        // server thread would, once.
        assertEquals(Map.of(pattern, 2L), times(grid.calculation(stick, 2).start().get()));
    }

    @Test
    void overflowAndCancellationStopThePlanner() {
        var grid = new TestPatterns();
        var x = key("x");
        var y = key("y");
        grid.pattern(List.of(stack(x, 2)), List.of(stack(y, 1)));

        var failure = assertThrows(CraftingCalculationFailure.class, () -> grid.plan(y, Long.MAX_VALUE));
        assertTrue(failure.getPlayerMessages().getFirst().func_150260_c().contains("too large to count"));

        var cancelled = grid.calculation(y, 1);
        cancelled.cancel();
        assertThrows(InterruptedException.class, cancelled::run);
    }
}
