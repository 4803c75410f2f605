/*
 * Defines a map from AEKey to long amounts with an addTo accumulator and an entry visitor, plus
 * several fastutil-backed implementations. The open hash variants reach into the inherited key and
 * value arrays directly, where the null key lives in the extra slot at index n and each other
 * occupied slot pos holds its key in key[pos] and amount in value[pos]. The others are an
 * insertion-ordered linked map, a read-only wrapper and a comparator-ordered tree map. The open
 * hash variants differ in how addTo computes a sum: fastutil's own addition, KeyAmounts.add, or
 * saturation at the long limits.
 */
package ae2.api.stacks;

import it.unimi.dsi.fastutil.HashCommon;
import it.unimi.dsi.fastutil.objects.Object2LongAVLTreeMap;
import it.unimi.dsi.fastutil.objects.Object2LongLinkedOpenHashMap;
import it.unimi.dsi.fastutil.objects.Object2LongMap;
import it.unimi.dsi.fastutil.objects.Object2LongMaps;

import java.util.Comparator;
import java.util.function.ObjLongConsumer;

public interface AEKey2LongMap extends Object2LongMap<AEKey> {
    /**
     * Adds amount to the key's current value, or to the default return value when the key is
     * absent, and returns the value held before the addition.
     */
    long addTo(AEKey key, long amount);

    default void forEachEntry(ObjLongConsumer<? super AEKey> action) {
        // A fast iterator may hand back the same entry object on every step, so key and value are
        // read out at once instead of the entry being kept.
        var iter = Object2LongMaps.fastIterator(this);
        while (iter.hasNext()) {
            var entry = iter.next();
            action.accept(entry.getKey(), entry.getLongValue());
        }
    }

    /**
     * Same as a {@link it.unimi.dsi.fastutil.objects.Object2LongOpenHashMap} but has a public {@link #copy()} method
     * and operations that work directly on the backing arrays.
     */
    final class OpenHashMap extends it.unimi.dsi.fastutil.objects.Object2LongOpenHashMap<AEKey> implements AEKey2LongMap {
        public OpenHashMap() {
            super();
        }

        public OpenHashMap(int expected) {
            super(expected);
        }

        public OpenHashMap(Object2LongMap<AEKey> other) {
            super(other);
        }

        /**
         * An oversized table is rebuilt through the copy constructor so the copy gets arrays sized
         * to the current entry count, and the default return value is set explicitly so missing
         * keys read the same in the copy; otherwise clone duplicates the arrays as they are.
         */
        public OpenHashMap copy() {
            if (this.isOversized()) {
                var result = new OpenHashMap(this);
                result.defaultReturnValue(this.defaultReturnValue());
                return result;
            } else {
                return (OpenHashMap) this.clone();
            }
        }

        /**
         * Example: size 10 with load factor 0.75 needs arraySize 16, so a table with n 64 is
         * oversized (32 > 16) while n 32 is not (16 is not > 16).
         */
        public boolean isOversized() {
            // The map is oversized if the backing array is more than 2x as big as the size requires with
            // the maximum fill rate.
            return (this.n / 2) > HashCommon.arraySize(this.size, this.f);
        }

        /**
         * Counts entries whose amount is strictly above zero, checking the null-key slot at n
         * first and then scanning slots n-1 down to 0, where a null key marks an empty slot.
         */
        public int countPositive() {
            int result = this.containsNullKey && this.value[this.n] > 0 ? 1 : 0;

            Object[] key = this.key;
            for (int pos = n; pos-- != 0; ) {
                if (key[pos] != null && this.value[pos] > 0L) {
                    result++;
                }
            }
            return result;
        }

        /**
         * The expected count only presizes the result, for example from countPositive; entries
         * with zero or negative amounts are dropped from the copy.
         */
        public OpenHashMap copyPositive(int expected) {
            var result = new OpenHashMap(expected);
            if (this.containsNullKey && this.value[this.n] > 0) {
                result.put(null, this.value[this.n]);
            }

            Object[] key = this.key;
            for (int pos = n; pos-- != 0; ) {
                if (key[pos] != null && this.value[pos] > 0L) {
                    result.put((AEKey) key[pos], this.value[pos]);
                }
            }
            return result;
        }

        @Override
        public void forEachEntry(ObjLongConsumer<? super AEKey> action) {
            if (this.containsNullKey) {
                action.accept(null, this.value[this.n]);
            }

            Object[] key = this.key;
            for (int pos = n; pos-- != 0; ) {
                if (key[pos] != null) {
                    action.accept((AEKey) key[pos], this.value[pos]);
                }
            }
        }
    }

    final class LinkdOpenHashMap extends Object2LongLinkedOpenHashMap<AEKey> implements AEKey2LongMap {
        public LinkdOpenHashMap() {
            super();
        }

        public LinkdOpenHashMap(int expected) {
            super(expected);
        }

        public LinkdOpenHashMap(Object2LongMap<AEKey> other) {
            super(other);
        }
    }

    final class CheckedOpenHashMap extends it.unimi.dsi.fastutil.objects.Object2LongOpenHashMap<AEKey> implements AEKey2LongMap {
        public CheckedOpenHashMap() {
            super();
        }

        public CheckedOpenHashMap(int expected) {
            super(expected);
        }

        public CheckedOpenHashMap(Object2LongMap<AEKey> other) {
            super(other);
        }

        @Override
        public long addTo(AEKey key, long incr) {
            AEKey curr;
            Object[] key_ = this.key;
            int pos;
            // The starting point.
            if (key == null) {
                if (this.containsNullKey) return addTo(this.n, key, incr);
                pos = this.n;
            } else {
                // The mixed hash masked by mask picks the home slot, and probing moves linearly
                // from there.
                pos = HashCommon.mix(key.hashCode()) & this.mask;
                // There's always an unused entry.
                while ((curr = (AEKey) key_[pos]) != null) {
                    if (curr.equals(key)) {
                        return addTo(pos, key, incr);
                    }
                    // Masking wraps the probe from the last slot back to slot 0.
                    pos = (pos + 1) & this.mask;
                }
            }

            // A new key starts from the default return value, so with default 0 and incr 5 the
            // stored amount is KeyAmounts.add(key, 0, 5).
            long newValue = KeyAmounts.add(key, this.defRetValue, incr);
            key_[pos] = key;
            this.value[pos] = newValue;
            if (key == null) this.containsNullKey = true;
            // The size before the increment is compared with maxFill, and the table is regrown to
            // fit size + 1 at load factor f.
            if (this.size++ >= this.maxFill) this.rehash(HashCommon.arraySize(this.size + 1, this.f));

            // For a newly inserted key the default return value stands in as the previous amount.
            return this.defRetValue;
        }

        /**
         * Updates an existing slot through KeyAmounts.add and returns the amount it replaced.
         */
        private long addTo(int pos, AEKey key, long incr) {
            long oldValue = this.value[pos];
            this.value[pos] = KeyAmounts.add(key, oldValue, incr);
            return oldValue;
        }

        @Override
        public void forEachEntry(ObjLongConsumer<? super AEKey> action) {
            if (this.containsNullKey)
                action.accept(null, this.value[this.n]);

            AEKey key;
            Object[] key_ = this.key;
            for (int pos = this.n; pos-- != 0; ) {
                if ((key = (AEKey) key_[pos]) != null) {
                    action.accept(key, this.value[pos]);
                }
            }
        }
    }

    /**
     * Same as a {@link it.unimi.dsi.fastutil.objects.Object2LongOpenHashMap}, but saturates instead of over or underflow
     * when aggregating quantities.
     */
    final class SaturatingOpenHashMap extends it.unimi.dsi.fastutil.objects.Object2LongOpenHashMap<AEKey> implements AEKey2LongMap {
        public SaturatingOpenHashMap() {
            super();
        }

        public SaturatingOpenHashMap(int expected) {
            super(expected);
        }

        public SaturatingOpenHashMap(Object2LongMap<AEKey> other) {
            super(other);
        }

        /**
         * Overflow happened only when a and b share a sign that r lacks, which sets the sign bit
         * of both XORs; for example Long.MAX_VALUE + 1 wraps negative, is detected, and returns
         * Long.MAX_VALUE because b is positive.
         */
        private static long satAdd(long a, long b) {
            var r = a + b;
            var overflow = ((a ^ r) & (b ^ r)) < 0;
            return !overflow ? r : b < 0 ? Long.MIN_VALUE : Long.MAX_VALUE;
        }

        @Override
        public long addTo(AEKey key, long incr) {
            int pos;
            AEKey curr;
            Object[] key_ = this.key;
            // The starting point.
            if (key == null) {
                if (this.containsNullKey) return addTo(this.n, incr);
                pos = this.n;
                this.containsNullKey = true;
            } else {
                pos = HashCommon.mix(key.hashCode()) & this.mask;
                while ((curr = (AEKey) key_[pos]) != null) {
                    if (curr.equals(key)) {
                        return addTo(pos, incr);
                    }
                    pos = (pos + 1) & this.mask;
                }
            }

            key_[pos] = key;
            // The first amount for a new key is the default return value plus incr, clamped, so a
            // huge incr cannot wrap on insert either.
            this.value[pos] = satAdd(this.defaultReturnValue(), incr);
            if (this.size++ >= this.maxFill) this.rehash(HashCommon.arraySize(this.size + 1, this.f));

            return this.defaultReturnValue();
        }

        private long addTo(int pos, long incr) {
            long oldValue = this.value[pos];
            this.value[pos] = satAdd(oldValue, incr);
            return oldValue;
        }
    }

    /**
     * An immutable map.
     */
    final class UnmodifiableMap extends Object2LongMaps.UnmodifiableMap<AEKey> implements AEKey2LongMap {
        /**
         * The inherited wrapper rejects the usual mutators, and addTo is overridden below so the
         * accumulator is rejected as well.
         */
        public UnmodifiableMap(AEKey2LongMap map) {
            super(map);
        }

        @Override
        public long addTo(AEKey key, long amount) {
            throw new UnsupportedOperationException("This map is immutable");
        }
    }

    /**
     * Keeps entries sorted by the given comparator and inherits the tree map's own addTo.
     */
    final class AVLTreeMap extends Object2LongAVLTreeMap<AEKey> implements AEKey2LongMap {
        public AVLTreeMap(Comparator<? super AEKey> c) {
            super(c);
        }

        /**
         * Narrows the return type so a clone can be used as an AVLTreeMap without a cast at the
         * caller.
         */
        @Override
        public AVLTreeMap clone() {
            return (AVLTreeMap) super.clone();
        }
    }
}
