/*
 * The result of a crafting calculation as read-only accessors. It holds the target stack, a run
 * count per pattern, and three counters that split the needed inputs by where they come from.
 */
package ae2.api.networking.crafting;

import ae2.api.crafting.IPatternDetails;
import ae2.api.stacks.GenericStack;
import ae2.api.stacks.KeyCounter;

import it.unimi.dsi.fastutil.objects.Object2LongMap;

/**
 * A computed crafting plan: the requested output, how often each pattern runs, and the stock it
 * takes from the network (used), gets from emitters (emitted) or lacks (missing). None of the
 * counters is ever null.
 */
public interface ICraftingPlan {
    GenericStack finalOutput();

    Object2LongMap<IPatternDetails> patternTimes();

    KeyCounter usedItems();

    KeyCounter emittedItems();

    KeyCounter missingItems();
}
