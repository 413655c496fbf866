/*
 * Shows a window of length elements starting at offset inside a parent ImmutableList. It shares
 * the parent's internal array and translates every index by offset instead of copying.
 */
package collect;

import java.util.Objects;

public final class SubList extends ImmutableList {

    public final ImmutableList list;
    public final transient int offset;
    public final transient int length;

    public SubList(ImmutableList list, int offset, int length) {

        this.list = Objects.requireNonNull(list);
        this.offset = offset;
        this.length = length;
    }

    @Override
    public final Object[] internalArray() {
        return list.internalArray();
    }

    @Override
    public final int getStartIndex() {
        // Bounds inside the shared array come from the parent's start plus offset: with parent
        // start 0, offset 2 and length 3, the start is 2 and the end is 5.
        return list.getStartIndex() + offset;
    }

    @Override
    public final int getEndIndex() {
        return list.getStartIndex() + offset + length;
    }

    @Override
    public final Object get(int index) {

        Checks.checkElementIndex(index, length, "index");
        // The index is checked against this window's length first, so it cannot reach parent
        // elements outside the window.
        return list.get(index + offset);
    }

    @Override
    public final ImmutableList subList(int fromIndex, int toIndex) {

        Checks.checkRange(fromIndex, toIndex, length);
        int modifier = offset;
        // A nested slice is taken from the parent with shifted bounds, so with offset 2,
        // subList(1, 3) becomes list.subList(3, 5) rather than a SubList of a SubList.
        return list.subList(fromIndex + modifier, toIndex + modifier);
    }

    @Override
    public final int size() {
        return length;
    }
}
