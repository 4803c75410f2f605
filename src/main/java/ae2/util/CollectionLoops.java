/*
 * Static helpers that traverse, test, map, filter, sum, sort and deduplicate iterables in
 * encounter order, returning fastutil ObjectArrayList results or unmodifiable views over them.
 * Most methods branch three ways: a fastutil ObjectArrayList is read straight from its backing
 * array up to size(), any other RandomAccess List is read with get(i), and everything else falls
 * back to its iterator. The builders copy, map, filter, filterMap, mapNotNull and distinct all
 * route through forEach, and sorted and sortedLimited build on copy. No state is shared between
 * calls.
 */
package ae2.util;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;
import it.unimi.dsi.fastutil.objects.ObjectLists;
import it.unimi.dsi.fastutil.objects.ObjectOpenHashSet;

import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;
import java.util.OptionalInt;
import java.util.RandomAccess;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.ToIntFunction;
import java.util.function.ToLongFunction;

import org.jetbrains.annotations.Nullable;

/**
 * Collection traversal helpers that keep order and use indexed loops for array-backed and random-access lists.
 */
public final class CollectionLoops {

    private CollectionLoops() {
    }

    public static <T> void forEach(Iterable<? extends T> source, Consumer<? super T> action) {
        // The array from elements() can be longer than the list, so the loop is bounded by size()
        // rather than elements.length, and entries past size are never read.
        if (source instanceof ObjectArrayList<?> objectList) {
            Object[] elements = objectList.elements();
            int size = objectList.size();
            for (int i = 0; i < size; i++) {
                action.accept((T) elements[i]);
            }
        } else if (source instanceof List<?> list && source instanceof RandomAccess) {
            int size = list.size();
            for (int i = 0; i < size; i++) {
                action.accept((T) list.get(i));
            }
        } else {
            // Any other Iterable, such as a linked list or a set, is walked with its own iterator,
            // so the order is whatever that iterator yields.
            for (T value : source) {
                action.accept(value);
            }
        }
    }

    /**
     * Shared core of anyMatch, allMatch and noneMatch. It returns !targetResult at the first
     * element whose test differs from targetResult, and otherwise returns targetResult. For
     * anyMatch on [1, 2] with x > 1, targetResult is false: 1 gives false and the loop continues,
     * then 2 gives true and the method returns true. On an empty source it returns targetResult,
     * so anyMatch gives false and allMatch and noneMatch give true.
     */
    private static <T> boolean matches(
            Iterable<? extends T> source,
            Predicate<? super T> test,
            boolean targetResult
    ) {
        if (source instanceof ObjectArrayList<?> objectList) {
            Object[] elements = objectList.elements();
            int size = objectList.size();
            for (int i = 0; i < size; i++) {
                if (test.test((T) elements[i]) != targetResult) {
                    return !targetResult;
                }
            }
        } else if (source instanceof List<?> list && source instanceof RandomAccess) {
            int size = list.size();
            for (int i = 0; i < size; i++) {
                if (test.test((T) list.get(i)) != targetResult) {
                    return !targetResult;
                }
            }
        } else {
            for (T value : source) {
                if (test.test(value) != targetResult) {
                    return !targetResult;
                }
            }
        }
        return targetResult;
    }

    public static <T> boolean anyMatch(Iterable<? extends T> source, Predicate<? super T> test) {
        return matches(source, test, false);
    }

    public static <T> boolean allMatch(Iterable<? extends T> source, Predicate<? super T> test) {
        return matches(source, test, true);
    }

    public static <T> boolean noneMatch(Iterable<? extends T> source, Predicate<? super T> test) {
        // Negating the anyMatch core gives true only when no element passes, and it stops at the
        // first element that does pass.
        return !matches(source, test, false);
    }

    /**
     * The array overloads short-circuit the same way as the Iterable ones; an empty array gives
     * false here and true for allMatch and noneMatch.
     */
    public static <T> boolean anyMatch(T[] source, Predicate<? super T> test) {
        for (T value : source) {
            if (test.test(value)) {
                return true;
            }
        }
        return false;
    }

    public static <T> boolean allMatch(T[] source, Predicate<? super T> test) {
        for (T value : source) {
            if (!test.test(value)) {
                return false;
            }
        }
        return true;
    }

    public static <T> boolean noneMatch(T[] source, Predicate<? super T> test) {
        return !anyMatch(source, test);
    }

    /**
     * Returns a new mutable list in source order, so later changes to it don't affect the source.
     */
    public static <T> ObjectArrayList<T> copy(Iterable<? extends T> source) {
        var result = new ObjectArrayList<T>();
        forEach(source, result::add);
        return result;
    }

    public static <T, R> ObjectArrayList<R> map(Iterable<? extends T> source, Function<? super T, ? extends R> mapper) {
        var result = new ObjectArrayList<R>();
        forEach(source, value -> result.add(mapper.apply(value)));
        return result;
    }

    /**
     * The wrapper is a read-only view over a list that no other code holds, so its contents can't
     * change after it is returned.
     */
    public static <T, R> List<R> mapImmutable(Iterable<? extends T> source, Function<? super T, ? extends R> mapper) {
        return ObjectLists.unmodifiable(map(source, mapper));
    }

    /**
     * Maps at most the first limit elements. A limit of 0 yields an empty list, and a negative
     * limit is rejected before any element is read. With five elements and limit 2, size becomes
     * min(2, 5) = 2.
     */
    public static <T, R> ObjectArrayList<R> mapLimited(
            Iterable<? extends T> source,
            int limit,
            Function<? super T, ? extends R> mapper
    ) {
        if (limit < 0) {
            throw new IllegalArgumentException("Negative limit");
        }
        var result = new ObjectArrayList<R>();
        if (source instanceof ObjectArrayList<?> objectList) {
            Object[] elements = objectList.elements();
            int size = Math.min(limit, objectList.size());
            for (int i = 0; i < size; i++) {
                result.add(mapper.apply((T) elements[i]));
            }
        } else if (source instanceof List<?> list && source instanceof RandomAccess) {
            int size = Math.min(limit, list.size());
            for (int i = 0; i < size; i++) {
                result.add(mapper.apply((T) list.get(i)));
            }
        } else {
            // The iterator branch stops after limit elements, so any remaining elements are never
            // pulled from the iterator or passed to the mapper.
            Iterator<? extends T> iterator = source.iterator();
            for (int i = 0; i < limit && iterator.hasNext(); i++) {
                result.add(mapper.apply(iterator.next()));
            }
        }
        return result;
    }

    public static <T, R> List<R> mapImmutableLimited(
            Iterable<? extends T> source,
            int limit,
            Function<? super T, ? extends R> mapper
    ) {
        return ObjectLists.unmodifiable(mapLimited(source, limit, mapper));
    }

    /**
     * Sorts a full copy, then keeps only the first limit entries; with five elements and limit 3,
     * the list is cut to min(3, 5) = 3.
     */
    public static <T> List<T> sortedLimited(Iterable<? extends T> source, Comparator<? super T> comparator, int limit) {
        if (limit < 0) {
            throw new IllegalArgumentException("Negative limit");
        }
        // Returning early for zero skips the copy and the sort.
        if (limit == 0) {
            return List.of();
        }
        var result = sorted(source, comparator);
        // size(int) on ObjectArrayList shrinks the list in place, dropping every entry past the
        // new size.
        result.size(Math.min(limit, result.size()));
        return ObjectLists.unmodifiable(result);
    }

    /**
     * Returns null for a negative index, for an index at or past the end, and also when the stored
     * element is itself null, so callers can't tell these cases apart.
     */
    @Nullable
    public static <T> T nthOrNull(Iterable<? extends T> source, int index) {
        if (index < 0) {
            return null;
        }
        if (source instanceof ObjectArrayList<?> objectList) {
            return index < objectList.size() ? (T) objectList.elements()[index] : null;
        }
        if (source instanceof List<?> list && source instanceof RandomAccess) {
            return index < list.size() ? (T) list.get(index) : null;
        }
        // Without index access, elements are walked one by one until the counter reaches index, so
        // the cost grows with index.
        Iterator<? extends T> iterator = source.iterator();
        int current = 0;
        while (iterator.hasNext()) {
            T value = iterator.next();
            if (current == index) {
                return value;
            }
            current++;
        }
        return null;
    }

    /**
     * Each branch returns empty before its loop when there are no elements, so the
     * Integer.MIN_VALUE seed is returned only when some element maps to it. Mapped values [3, -1]
     * give OptionalInt.of(3).
     */
    public static <T> OptionalInt maxInt(Iterable<? extends T> source, ToIntFunction<? super T> value) {
        int maxValue = Integer.MIN_VALUE;
        if (source instanceof ObjectArrayList<?> objectList) {
            int size = objectList.size();
            if (size == 0) {
                return OptionalInt.empty();
            }
            Object[] elements = objectList.elements();
            for (int i = 0; i < size; i++) {
                maxValue = Math.max(maxValue, value.applyAsInt((T) elements[i]));
            }
        } else if (source instanceof List<?> list && source instanceof RandomAccess) {
            int size = list.size();
            if (size == 0) {
                return OptionalInt.empty();
            }
            for (int i = 0; i < size; i++) {
                maxValue = Math.max(maxValue, value.applyAsInt((T) list.get(i)));
            }
        } else {
            Iterator<? extends T> iterator = source.iterator();
            if (!iterator.hasNext()) {
                return OptionalInt.empty();
            }
            while (iterator.hasNext()) {
                maxValue = Math.max(maxValue, value.applyAsInt(iterator.next()));
            }
        }
        return OptionalInt.of(maxValue);
    }

    /**
     * Keeps the passing elements in source order, duplicates included.
     */
    public static <T> ObjectArrayList<T> filter(Iterable<? extends T> source, Predicate<? super T> test) {
        var result = new ObjectArrayList<T>();
        forEach(source, value -> {
            if (test.test(value)) {
                result.add(value);
            }
        });
        return result;
    }

    public static <T, R> ObjectArrayList<R> filterMap(
            Iterable<? extends T> source,
            Predicate<? super T> test,
            Function<? super T, ? extends R> mapper
    ) {
        var result = new ObjectArrayList<R>();
        forEach(source, value -> {
            if (test.test(value)) {
                result.add(mapper.apply(value));
            }
        });
        return result;
    }

    /**
     * Elements whose mapper result is null are dropped, so the result may be shorter than the
     * source and holds no nulls produced by the mapper.
     */
    public static <T, R> ObjectArrayList<R> mapNotNull(
            Iterable<? extends T> source,
            Function<? super T, ? extends R> mapper
    ) {
        var result = new ObjectArrayList<R>();
        forEach(source, value -> {
            R mapped = mapper.apply(value);
            if (mapped != null) {
                result.add(mapped);
            }
        });
        return result;
    }

    /**
     * Returns the first passing element in source order and stops testing there; an empty source,
     * or one with no match, gives Optional.empty().
     */
    public static <T> Optional<T> findFirst(Iterable<? extends T> source, Predicate<? super T> test) {
        if (source instanceof ObjectArrayList<?> objectList) {
            Object[] elements = objectList.elements();
            int size = objectList.size();
            for (int i = 0; i < size; i++) {
                T value = (T) elements[i];
                if (test.test(value)) {
                    return Optional.of(value);
                }
            }
        } else if (source instanceof List<?> list && source instanceof RandomAccess) {
            int size = list.size();
            for (int i = 0; i < size; i++) {
                T value = (T) list.get(i);
                if (test.test(value)) {
                    return Optional.of(value);
                }
            }
        } else {
            for (T value : source) {
                if (test.test(value)) {
                    return Optional.of(value);
                }
            }
        }
        return Optional.empty();
    }

    public static <T> Optional<T> findFirst(T[] source, Predicate<? super T> test) {
        for (T value : source) {
            if (test.test(value)) {
                return Optional.of(value);
            }
        }
        return Optional.empty();
    }

    /**
     * Sums in long arithmetic starting at zero, so an empty array gives 0.
     */
    public static <T> long sumLong(T[] source, ToLongFunction<? super T> value) {
        long total = 0L;
        for (T entry : source) {
            total += value.applyAsLong(entry);
        }
        return total;
    }

    /**
     * The count is a long and is zero for an empty source. The predicate runs on every element,
     * since there is no early exit.
     */
    public static <T> long count(Iterable<? extends T> source, Predicate<? super T> test) {
        long count = 0L;
        if (source instanceof ObjectArrayList<?> objectList) {
            Object[] elements = objectList.elements();
            int size = objectList.size();
            for (int i = 0; i < size; i++) {
                if (test.test((T) elements[i])) {
                    count++;
                }
            }
        } else if (source instanceof List<?> list && source instanceof RandomAccess) {
            int size = list.size();
            for (int i = 0; i < size; i++) {
                if (test.test((T) list.get(i))) {
                    count++;
                }
            }
        } else {
            for (T value : source) {
                if (test.test(value)) {
                    count++;
                }
            }
        }
        return count;
    }

    public static <T> long sumLong(Iterable<? extends T> source, ToLongFunction<? super T> value) {
        long total = 0L;
        if (source instanceof ObjectArrayList<?> objectList) {
            Object[] elements = objectList.elements();
            int size = objectList.size();
            for (int i = 0; i < size; i++) {
                total += value.applyAsLong((T) elements[i]);
            }
        } else if (source instanceof List<?> list && source instanceof RandomAccess) {
            int size = list.size();
            for (int i = 0; i < size; i++) {
                total += value.applyAsLong((T) list.get(i));
            }
        } else {
            for (T entry : source) {
                total += value.applyAsLong(entry);
            }
        }
        return total;
    }

    /**
     * The total is an int, so sums beyond the int range wrap around under Java int arithmetic,
     * unlike the long-based sumLong.
     */
    public static <T> int sumInt(Iterable<? extends T> source, ToIntFunction<? super T> value) {
        int total = 0;
        if (source instanceof ObjectArrayList<?> objectList) {
            Object[] elements = objectList.elements();
            int size = objectList.size();
            for (int i = 0; i < size; i++) {
                total += value.applyAsInt((T) elements[i]);
            }
        } else if (source instanceof List<?> list && source instanceof RandomAccess) {
            int size = list.size();
            for (int i = 0; i < size; i++) {
                total += value.applyAsInt((T) list.get(i));
            }
        } else {
            for (T entry : source) {
                total += value.applyAsInt(entry);
            }
        }
        return total;
    }

    /**
     * The sort works on a fresh copy, so the source keeps its order.
     */
    public static <T> ObjectArrayList<T> sorted(Iterable<? extends T> source, Comparator<? super T> comparator) {
        ObjectArrayList<T> result = copy(source);
        result.sort(comparator);
        return result;
    }

    /**
     * Keeps the first occurrence of each value as judged by equals and hashCode, so [a, b, a]
     * becomes [a, b].
     */
    public static <T> ObjectArrayList<T> distinct(Iterable<? extends T> source) {
        var result = new ObjectArrayList<T>();
        var seen = new ObjectOpenHashSet<T>();
        forEach(source, value -> {
            if (seen.add(value)) {
                result.add(value);
            }
        });
        return result;
    }
}
