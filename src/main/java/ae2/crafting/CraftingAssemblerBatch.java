/*
 * Turns one chosen crafting grid of an assembler into a run of repeated crafts sized to the stock.
 * plan first computes each key's net change for one craft from the grid's consumed and returned
 * counters and the pattern's outputs. Keys with a net loss then bound how many crafts the stock
 * carries. From that count it fills the four counters the batch exposes.
 */
package ae2.crafting;

import ae2.api.config.Actionable;
import ae2.api.stacks.KeyAmounts;
import ae2.api.stacks.KeyCounter;
import ae2.crafting.inv.ICraftingInventory;

/**
 * The remaining crafts of one assembler task planned as a single batch that repeats a chosen
 * grid: how many crafts the stock carries, the stock needed at the batch's start (peak), its net
 * change including the outputs (delta), what it consumes and the containers it returns.
 */
final class CraftingAssemblerBatch {
    final KeyCounter consumed = KeyCounter.checked();
    final KeyCounter peak = KeyCounter.checked();
    final KeyCounter delta = KeyCounter.checked();
    final KeyCounter returned = KeyCounter.checked();
    /**
     * At least 1 and at most maxCrafts, unless maxCrafts is below 1, in which case it is 1.
     */
    final long crafts;

    private CraftingAssemblerBatch(long crafts) {
        this.crafts = crafts;
    }

    /**
     * Repeats the first grid while the view holds it. A key whose per-craft loss is positive
     * limits the count: with 10 free, 2 taken and 1 returned per craft, (10 - 2) / 1 + 1 = 9
     * crafts fit. The first grid was chosen against the same view, so at least one craft fits.
     */
    static CraftingAssemblerBatch plan(CraftingAssemblerSimulation simulation,
            CraftingAssemblerSimulation.Result first, ICraftingInventory view, long maxCrafts) {
        // Net change per craft: returned containers and outputs count up, consumed stacks count
        // down. A key consumed 2 and returned 1 per craft gets -1.
        var perCraft = KeyCounter.checked();
        first.consumed().forEach((key, amount) -> perCraft.add(key, -amount));
        first.returned().forEach(perCraft::add);
        for (var output : simulation.pattern.getOutputs()) {
            perCraft.add(output.what(), output.amount());
        }
        // Starts from the caller's ceiling, never below one, before the losing keys cut it down.
        var crafts = Math.max(1, maxCrafts);
        for (var entry : first.consumed()) {
            var key = entry.getKey();
            var take = entry.getLongValue();
            // The stock free for this key now, before any craft of the batch.
            var free = view.extract(key, Long.MAX_VALUE, Actionable.SIMULATE);
            var loss = -perCraft.get(key);
            if (loss > 0) {
                // The first craft needs take, and each further craft loses loss more. free below
                // take clamps to 0, which still allows one craft.
                crafts = Math.min(crafts, Math.max(0, free - take) / loss + 1);
            }
        }
        // Clamps again so a maxCrafts of 0 or less still yields exactly one craft.
        crafts = Math.max(1, Math.min(crafts, maxCrafts));
        var batch = new CraftingAssemblerBatch(crafts);
        for (var entry : first.consumed()) {
            var key = entry.getKey();
            var take = entry.getLongValue();
            var loss = Math.max(0, -perCraft.get(key));
            batch.consumed.add(key, KeyAmounts.multiply(key, take, crafts));
            // Peak is what must be there before the first craft. With take 2, loss 1 and 9 crafts
            // it is 2 + 1 × 8 = 10.
            batch.peak.add(key, KeyAmounts.add(key, take, KeyAmounts.multiply(key, loss, crafts - 1)));
        }
        for (var entry : first.returned()) {
            batch.returned.add(entry.getKey(), KeyAmounts.multiply(entry.getKey(), entry.getLongValue(), crafts));
        }
        // Only keys whose amount changes go into delta. A key consumed and returned in equal
        // amounts leaves no entry.
        for (var entry : perCraft) {
            if (entry.getLongValue() != 0) {
                batch.delta.add(entry.getKey(), KeyAmounts.multiply(entry.getKey(), entry.getLongValue(), crafts));
            }
        }
        return batch;
    }
}
