/*
 * Declares the stock operations a crafting step needs, so the same step code can run against the
 * planner's simulation, a replay or a CPU's inventory.
 */
package ae2.crafting.inv;

import ae2.api.config.Actionable;
import ae2.api.stacks.AEKey;

/**
 * The stock a crafting step draws from: the planner's simulated inventory, a replay's view of its
 * stock, or a crafting CPU's inventory behind its seed reservations.
 */
public interface ICraftingInventory {
    /**
     * What a SIMULATE insert does depends on the implementation; CraftingSimulationState ignores
     * it.
     */
    void insert(AEKey what, long amount, Actionable mode);

    /**
     * Returns how much of the amount was (or, simulated, could be) taken.
     */
    long extract(AEKey what, long amount, Actionable mode);

    /**
     * Every held key that shares the input's primary key, so a substituting input can try them.
     */
    Iterable<AEKey> findFuzzyTemplates(AEKey input);
}
