/*
 * Runs an action over each element of a List in order, reading a plain ObjectArrayList's backing
 * array directly, other RandomAccess lists by index, and any other list through its iterator.
 */
package ae2.util;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;

import java.util.List;
import java.util.RandomAccess;
import java.util.function.Consumer;

public final class ListIteration {

    private ListIteration() {
    }

    public static <T> void forEach(List<? extends T> list, Consumer<? super T> action) {
        // This is an exact class match, not instanceof, so ObjectArrayList subclasses take the
        // get(i) branch instead of reading elements().
        if (list.getClass() == ObjectArrayList.class) {
            Object[] elements = ((ObjectArrayList<?>) list).elements();
            int size = list.size();
            for (int i = 0; i < size; i++) {
                action.accept((T) elements[i]);
            }
        } else if (list instanceof RandomAccess) {
            int size = list.size();
            for (int i = 0; i < size; i++) {
                action.accept(list.get(i));
            }
        } else {
            for (T element : list) {
                action.accept(element);
            }
        }
    }
}
