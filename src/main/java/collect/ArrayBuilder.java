/*
 * Appends non-null elements to a growable array and reallocates it only when it is full or when
 * forceCopy asks for a fresh copy.
 */
package collect;

import java.util.Arrays;

/**
 * Накапливает элементы в расширяемом массиве
 */
public abstract class ArrayBuilder extends BuilderBase {

    public Object[] contents;
    public boolean forceCopy;
    public int size;

    public ArrayBuilder(int initialCapacity) {

        contents = new Object[4];
        size = 0;
    }

    public final ArrayBuilder addElement(Object elem) {

        // Calling getClass() on a null element throws NullPointerException, so nulls are rejected
        // before the array is touched.
        elem.getClass();

        int capacity = contents.length;
        int minCapacity = size + 1;
        if (minCapacity < 0) {
            throw new IllegalArgumentException("cannot store more than Integer.MAX_VALUE elements");
        }

        int newCapacity;
        if (minCapacity <= capacity) {
            newCapacity = capacity;
        } else {

            // A full array grows by half plus one slot, so 4 slots become 4 + 2 + 1 = 7.
            newCapacity = capacity + (capacity >> 1) + 1;
            if (newCapacity < minCapacity) {
                newCapacity = Integer.highestOneBit(size) << 1;
            }

            if (newCapacity < 0)
                newCapacity = Integer.MAX_VALUE;
        }

        // ListBuilder.build sets forceCopy after handing out contents, so the next add copies the
        // array instead of writing into one a built list already uses.
        if (newCapacity > capacity || forceCopy) {
            contents = Arrays.copyOf(contents, newCapacity);
            forceCopy = false;
        }

        contents[size++] = elem;

        return this;
    }
}
