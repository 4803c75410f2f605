package ae2.crafting;

import it.unimi.dsi.fastutil.objects.Object2LongLinkedOpenHashMap;
import it.unimi.dsi.fastutil.objects.Object2LongMap;
import it.unimi.dsi.fastutil.objects.Object2LongMaps;

/**
 * Time a planning attempt spent per stage (CraftingCalculation.timed), in nanoseconds, kept with
 * the plan so slow requests can be told apart by stage.
 */
public final class CraftingAttemptMetrics {
    private final Object2LongLinkedOpenHashMap<String> nanos = new Object2LongLinkedOpenHashMap<>();

    public CraftingAttemptMetrics() {
    }

    synchronized void record(String stage, long elapsedNanos) {
        this.nanos.addTo(stage, elapsedNanos);
    }

    public synchronized Object2LongMap<String> stages() {
        return Object2LongMaps.unmodifiable(new Object2LongLinkedOpenHashMap<>(this.nanos));
    }
}
