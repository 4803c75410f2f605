package ae2.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.OptionalInt;

import org.junit.jupiter.api.Test;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;

class CollectionLoopsTest {

    /** The array-backed, random-access and iterator branches keep the same order. */
    @Test
    void everyBranchKeepsSourceOrder() {
        var arrayList = new ObjectArrayList<>(List.of(3, 1, 2));
        arrayList.ensureCapacity(64);
        for (Iterable<Integer> source : List.<Iterable<Integer>>of(arrayList, new ArrayList<>(List.of(3, 1, 2)),
                new ArrayDeque<>(List.of(3, 1, 2)))) {
            var seen = new ArrayList<Integer>();
            CollectionLoops.forEach(source, seen::add);
            assertEquals(List.of(3, 1, 2), seen);
            assertEquals(List.of(6, 2, 4), CollectionLoops.map(source, v -> v * 2));
            assertEquals(List.of(3, 2), CollectionLoops.filter(source, v -> v != 1));
        }
    }

    @Test
    void elementsAddedDuringForEachAreNotVisited() {
        var list = new ObjectArrayList<>(List.of(1, 2));
        var seen = new ArrayList<Integer>();
        CollectionLoops.forEach(list, v -> {
            seen.add(v);
            list.add(v + 10);
        });
        assertEquals(List.of(1, 2), seen);
    }

    @Test
    void limitsStopTheMapperAndKeepTheFirstInOrder() {
        var mapped = new ArrayList<Integer>();
        var result = CollectionLoops.mapLimited(new ArrayDeque<>(List.of(1, 2, 3, 4)), 2, v -> {
            mapped.add(v);
            return v;
        });
        assertEquals(List.of(1, 2), result);
        assertEquals(List.of(1, 2), mapped);
        assertTrue(CollectionLoops.mapLimited(List.of(1, 2), 0, v -> v).isEmpty());
        assertEquals(List.of(1, 2, 3),
                CollectionLoops.sortedLimited(List.of(5, 3, 1, 4, 2), Comparator.naturalOrder(), 3));
    }

    @Test
    void immutableResultsRefuseChanges() {
        var source = new ArrayList<>(List.of("a", "b"));
        List<String> result = CollectionLoops.mapImmutable(source, s -> s);
        assertThrows(UnsupportedOperationException.class, () -> result.add("c"));
        source.add("c");
        assertEquals(List.of("a", "b"), result);
        var copy = CollectionLoops.copy(source);
        copy.add("d");
        assertEquals(List.of("a", "b", "c"), source);
    }

    @Test
    void emptyAndOutOfRangeAnswers() {
        List<Integer> empty = List.of();
        assertFalse(CollectionLoops.anyMatch(empty, v -> true));
        assertTrue(CollectionLoops.allMatch(empty, v -> false));
        assertTrue(CollectionLoops.noneMatch(new Integer[0], v -> true));
        assertEquals(OptionalInt.empty(), CollectionLoops.maxInt(empty, v -> v));
        assertEquals(OptionalInt.of(Integer.MIN_VALUE), CollectionLoops.maxInt(List.of(Integer.MIN_VALUE), v -> v));
        assertEquals(OptionalInt.of(7), CollectionLoops.maxInt(List.of(-3, 7), v -> v));
        assertNull(CollectionLoops.nthOrNull(List.of(1), -1));
        assertNull(CollectionLoops.nthOrNull(List.of(1), 1));
        assertEquals(1, CollectionLoops.nthOrNull(List.of(1), 0));
    }

    @Test
    void distinctKeepsFirstOccurrenceAndSumsWrapAsDocumented() {
        assertEquals(List.of(2, 1, 3), CollectionLoops.distinct(List.of(2, 1, 2, 3, 1)));
        assertEquals(Integer.MIN_VALUE, CollectionLoops.sumInt(List.of(Integer.MAX_VALUE, 1), v -> v));
        assertEquals(1L + Integer.MAX_VALUE, CollectionLoops.sumLong(List.of(Integer.MAX_VALUE, 1), v -> v));
        assertEquals(2, CollectionLoops.count(List.of(1, 2, 3), v -> v > 1));
        assertEquals(List.of(4), CollectionLoops.filterMap(List.of(1, 2), v -> v > 1, v -> v * 2));
        assertEquals(List.of(1), CollectionLoops.mapNotNull(List.of(1, 2), v -> v == 1 ? v : null));
    }
}
