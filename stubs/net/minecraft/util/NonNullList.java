// Stand-in for Minecraft 1.12.2's NonNullList (host stand-in, written from the mod's calls): a list
// that refuses null elements; the fixed-size form is filled with a default and cannot grow.
package net.minecraft.util;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;

import java.util.AbstractList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import org.jetbrains.annotations.Nullable;

public class NonNullList<E> extends AbstractList<E> {
    private final List<E> delegate;
    @Nullable
    private final E defaultElement;

    protected NonNullList(List<E> delegate, @Nullable E defaultElement) {
        this.delegate = delegate;
        this.defaultElement = defaultElement;
    }

    /** create: an empty growable list */
    public static <E> NonNullList<E> func_191196_a() {
        return new NonNullList<>(new ObjectArrayList<>(), null);
    }

    /** withSize: a fixed-size list filled with the default */
    public static <E> NonNullList<E> func_191197_a(int size, E fill) {
        Objects.requireNonNull(fill);
        @SuppressWarnings("unchecked")
        E[] elements = (E[]) new Object[size];
        Arrays.fill(elements, fill);
        return new NonNullList<>(Arrays.asList(elements), fill);
    }

    /** from: a fixed-size list of the elements */
    @SafeVarargs
    public static <E> NonNullList<E> func_193580_a(E defaultElement, E... elements) {
        for (E element : elements) {
            Objects.requireNonNull(element);
        }
        return new NonNullList<>(Arrays.asList(elements), defaultElement);
    }

    @Override
    public E get(int index) {
        return this.delegate.get(index);
    }

    @Override
    public E set(int index, E element) {
        return this.delegate.set(index, Objects.requireNonNull(element));
    }

    @Override
    public void add(int index, E element) {
        this.delegate.add(index, Objects.requireNonNull(element));
    }

    @Override
    public E remove(int index) {
        return this.delegate.remove(index);
    }

    @Override
    public int size() {
        return this.delegate.size();
    }

    /** Fixed-size lists are reset to their default rather than emptied. */
    @Override
    public void clear() {
        if (this.defaultElement == null) {
            super.clear();
        } else {
            for (int i = 0; i < size(); i++) {
                set(i, this.defaultElement);
            }
        }
    }
}
