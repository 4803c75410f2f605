/*
 * Tests ListIteration.forEach on an ObjectArrayList, an anonymous subclass of it, an ArrayList and
 * a LinkedList, each of which must yield exactly a and b in order.
 */
package ae2.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.junit.jupiter.api.Test;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;

class ListIterationTest {

    @Test
    void visitsOnlyTheLiveElementsInOrderOnEveryKindOfList() {
        var arrayList = new ObjectArrayList<String>(16);
        arrayList.addAll(List.of("a", "b", "c"));
        // After the third element is removed the size is 2 while the capacity stays 16, so
        // iteration must stop at the size.
        arrayList.remove(2);
        // A subclass takes the general branch and still sees its own elements.
        var subclass = new ObjectArrayList<String>(List.of("a", "b")) {
        };
        for (List<String> list : List.of(arrayList, subclass, new ArrayList<>(List.of("a", "b")),
                new LinkedList<>(List.of("a", "b")))) {
            var seen = new ArrayList<String>();
            ListIteration.forEach(list, seen::add);
            assertEquals(List.of("a", "b"), seen);
        }
    }
}
