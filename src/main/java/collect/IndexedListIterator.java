/*
 * Implements list iteration over any indexed source: subclasses supply get(index), and one cursor
 * position between elements drives both directions and both index queries.
 */
package collect;

import java.util.NoSuchElementException;

/**
 * Вспомогательный класс для реализации производного от
 * {@link java.util.ListIterator}
 */
public abstract class IndexedListIterator extends BaseListIterator {

    public final int size;
    public int position;

    /**
     * The position is checked against size before being stored; size is fixed here, so later
     * changes to the source's size are not seen.
     */
    public IndexedListIterator(int size, int position) {

        Checks.checkPositionIndex(position, size, "index");
        this.size = size;
        this.position = position;
    }

    public abstract Object get(int index);

    @Override
    public final boolean hasNext() {
        return position < size;
    }

    @Override
    public final boolean hasPrevious() {
        return position > 0;
    }

    /**
     * next reads at the cursor and then advances, while previous steps back first and then reads,
     * so next followed by previous returns the same element; with size 3 and position 3, previous
     * returns get(2) and leaves position at 2.
     */
    @Override
    public final Object next() {

        if (!hasNext())
            throw new NoSuchElementException();
        else
            return get(position++);
    }

    @Override
    public final int nextIndex() {
        return position;
    }

    @Override
    public final Object previous() {

        if (!hasPrevious())
            throw new NoSuchElementException();
        else
            return get(--position);
    }

    @Override
    public final int previousIndex() {
        return position - 1;
    }
}
