/*
 * Tallies amounts per key, for example when MEStorage.getAvailableStacks fills it. Every operation
 * goes to one AEKey2LongMap. checked() picks the map variant that guards against overflow; the
 * public constructor picks the plain one.
 */
package ae2.api.stacks;

import it.unimi.dsi.fastutil.objects.Object2LongMap;

import java.util.Iterator;
import java.util.Set;
import java.util.function.ObjLongConsumer;

/**
 * Amounts by key. An absent key reads 0. The plain counter adds like long arithmetic; the checked
 * one throws {@link AmountOverflowException} when an amount leaves the range of a long. Entries
 * from the iterator write through to the counter.
 */
public class KeyCounter implements Iterable<Object2LongMap.Entry<AEKey>> {
    private final AEKey2LongMap map;

    public KeyCounter() {
        this(new AEKey2LongMap.OpenHashMap());
    }

    private KeyCounter(AEKey2LongMap map) {
        this.map = map;
        // A default of 0 makes get return 0 for any key that was never added.
        this.map.defaultReturnValue(0);
    }

    public static KeyCounter checked() {
        return new KeyCounter(new AEKey2LongMap.CheckedOpenHashMap());
    }

    public void add(AEKey key, long amount) {
        this.map.addTo(key, amount);
    }

    public void addAll(KeyCounter other) {
        // Entries are added one at a time, so if a checked map throws part way, the entries added
        // before it stay added.
        other.map.forEachEntry(this.map::addTo);
    }

    public long get(AEKey key) {
        return this.map.getLong(key);
    }

    public void set(AEKey key, long amount) {
        // Overwrites the amount instead of adding to it.
        this.map.put(key, amount);
    }

    public boolean isEmpty() {
        return this.map.isEmpty();
    }

    public int size() {
        return this.map.size();
    }

    public void clear() {
        this.map.clear();
    }

    public Set<AEKey> keySet() {
        return this.map.keySet();
    }

    /** Each key once with its amount. */
    public void forEach(ObjLongConsumer<? super AEKey> action) {
        this.map.forEachEntry(action);
    }

    @Override
    public Iterator<Object2LongMap.Entry<AEKey>> iterator() {
        // The plain entry set's entries are live, so setValue changes the counter.
        return this.map.object2LongEntrySet().iterator();
    }

    @Override
    public String toString() {
        return this.map.toString();
    }
}
