/*
 * Adds up planning time per stage label, for one calculation, in the order the stages first ran.
 */
package ae2.crafting;

import it.unimi.dsi.fastutil.objects.Object2LongLinkedOpenHashMap;

/**
 * Time a planning attempt spent per stage (CraftingCalculation.timed), in nanoseconds, kept with
 * the plan so slow requests can be told apart by stage.
 */
public final class CraftingAttemptMetrics {
    private final Object2LongLinkedOpenHashMap<String> nanos = new Object2LongLinkedOpenHashMap<>();

    synchronized void record(String stage, long elapsedNanos) {
        // addTo adds to an existing label, so a stage run several times gets its total. The method
        // is synchronized so concurrent records do not corrupt the map.
        this.nanos.addTo(stage, elapsedNanos);
    }
}
