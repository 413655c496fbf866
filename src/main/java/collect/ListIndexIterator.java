/*
 * Iterates an ImmutableList in both directions by index, fetching each element through the list's
 * own get with the size taken at construction.
 */
package collect;

/**
 * вспомогательный класс {@link ImmutableList#listIterator}
 */
public final class ListIndexIterator extends IndexedListIterator {

    public final ImmutableList list;

    public ListIndexIterator(ImmutableList list, int index) {

        super(list.size(), index);
        this.list = list;
    }

    @Override
    public final Object get(int index) {
        return list.get(index);
    }
}
