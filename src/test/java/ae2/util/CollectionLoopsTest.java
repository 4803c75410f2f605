/*
 * Each test runs small collections through CollectionLoops and compares what it visited or
 * returned with List.of values, so order and contents are checked together.
 */
package ae2.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;

/** The loops the mod calls: forEach's three branches, the immutable map and the match answers. */
class CollectionLoopsTest {

    /** The array-backed, random-access and iterator branches keep the same order. */
    @Test
    void everyBranchKeepsSourceOrder() {
        var arrayList = new ObjectArrayList<>(List.of(3, 1, 2));
        // With capacity 64 but only 3 elements, the array-backed branch has to stop at the size
        // rather than the array length.
        arrayList.ensureCapacity(64);
        // An ObjectArrayList, a plain ArrayList, and an ArrayDeque, which is not a List, cover the
        // three branches; each must give 3, 1, 2 and the doubled 6, 2, 4.
        for (Iterable<Integer> source : List.<Iterable<Integer>>of(arrayList, new ArrayList<>(List.of(3, 1, 2)),
                new ArrayDeque<>(List.of(3, 1, 2)))) {
            var seen = new ArrayList<Integer>();
            CollectionLoops.forEach(source, seen::add);
            assertEquals(List.of(3, 1, 2), seen);
            assertEquals(List.of(6, 2, 4), CollectionLoops.mapImmutable(source, v -> v * 2));
        }
    }

    @Test
    void elementsAddedDuringForEachAreNotVisited() {
        var list = new ObjectArrayList<>(List.of(1, 2));
        var seen = new ArrayList<Integer>();
        CollectionLoops.forEach(list, v -> {
            seen.add(v);
            // The body adds to the list it is looping over, yet only 1 and 2 are seen, so the size
            // is read once before the loop starts.
            list.add(v + 10);
        });
        assertEquals(List.of(1, 2), seen);
    }

    @Test
    void immutableResultsRefuseChangesAndEmptySourcesAnswerMatches() {
        var source = new ArrayList<>(List.of("a", "b"));
        // The result is refused changes, and adding c to the source afterwards leaves it at a and
        // b, so it does not see later changes to the source.
        List<String> result = CollectionLoops.mapImmutable(source, s -> s);
        assertThrows(UnsupportedOperationException.class, () -> result.add("c"));
        source.add("c");
        assertEquals(List.of("a", "b"), result);

        List<Integer> empty = List.of();
        // On empty input anyMatch is false, while allMatch and noneMatch are true whatever the
        // predicate; noneMatch also takes an array.
        assertFalse(CollectionLoops.anyMatch(empty, v -> true));
        assertTrue(CollectionLoops.allMatch(empty, v -> false));
        assertTrue(CollectionLoops.noneMatch(new Integer[0], v -> true));
    }
}
