/*
 * Merges several CraftingPlans for the same output into one job. The constructor walks the plans
 * once, in list order. It adds up output amounts, pattern craft counts and the used, emitted and
 * missing items. It also joins the dispatch orders. Any overflow throws ArithmeticException.
 */
package ae2.crafting;

import ae2.api.crafting.IPatternDetails;
import ae2.api.networking.crafting.ICraftingPlan;
import ae2.api.stacks.GenericStack;
import ae2.api.stacks.KeyCounter;

import it.unimi.dsi.fastutil.objects.Object2LongLinkedOpenHashMap;
import it.unimi.dsi.fastutil.objects.Object2LongMap;
import it.unimi.dsi.fastutil.objects.Object2LongMaps;
import it.unimi.dsi.fastutil.objects.ObjectArrayList;

import java.util.List;

/**
 * Several plans for the same output run as one job. Counts and stock add up; the dispatch order
 * is the plans' orders one after another, which holds because each plan brings its own stock. If
 * any plan has no recorded order, the batch has none either and is dispatched unordered.
 */
public final class BatchCraftingPlan implements ICraftingPlan {
    private final GenericStack finalOutput;
    /**
     * A linked map, so patterns keep the order in which the plans first list them.
     */
    private final Object2LongLinkedOpenHashMap<IPatternDetails> patternTimes = new Object2LongLinkedOpenHashMap<>();
    private final KeyCounter usedItems = KeyCounter.checked();
    private final KeyCounter emittedItems = KeyCounter.checked();
    private final KeyCounter missingItems = KeyCounter.checked();
    private final List<CraftingDispatchOrder.Batch> dispatchOrder;

    public BatchCraftingPlan(List<? extends CraftingPlan> plans) {
        if (plans.isEmpty()) {
            throw new IllegalArgumentException("A batch needs at least one plan");
        }
        // The first plan fixes the output key, and every later plan must match it.
        var output = plans.getFirst().finalOutput().what();
        long amount = 0;
        var order = new ObjectArrayList<CraftingDispatchOrder.Batch>();
        var ordered = true;
        for (var plan : plans) {
            if (!plan.finalOutput().what().equals(output)) {
                throw new IllegalArgumentException("Batched plans must craft the same output");
            }
            // Example: plans for 64 and 32 of the same item give 96. A sum beyond a long throws
            // instead of wrapping.
            amount = Math.addExact(amount, plan.finalOutput().amount());
            for (var entry : Object2LongMaps.fastIterable(plan.patternTimes())) {
                // getLong gives 0 for a pattern not seen yet, so the first plan's counts go in
                // unchanged and later ones add to them.
                this.patternTimes.put(entry.getKey(),
                        Math.addExact(this.patternTimes.getLong(entry.getKey()), entry.getLongValue()));
            }
            this.usedItems.addAll(plan.usedItems());
            this.emittedItems.addAll(plan.emittedItems());
            this.missingItems.addAll(plan.missingItems());
            // A single plan without an order turns the flag false for good. The order list still
            // grows but is then discarded.
            ordered &= !plan.dispatchOrder().isEmpty();
            order.addAll(plan.dispatchOrder());
        }
        this.finalOutput = new GenericStack(output, amount);
        // The order is copied once into an unmodifiable list. An empty list means the batch is
        // dispatched unordered.
        this.dispatchOrder = ordered ? List.copyOf(order) : List.of();
    }

    public List<CraftingDispatchOrder.Batch> dispatchOrder() {
        return this.dispatchOrder;
    }

    @Override
    public GenericStack finalOutput() {
        return this.finalOutput;
    }

    @Override
    public Object2LongMap<IPatternDetails> patternTimes() {
        // Callers get a read-only view of the summed counts. The counters below are returned as
        // they are.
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
}
