/*
 * Presents an ImmutableList in reverse order without copying it: every index is mirrored onto the
 * forward list, and reversing again returns that list.
 */
package collect;

public final class ReverseList extends ImmutableList {
    public final transient ImmutableList forwardList;

    public ReverseList(ImmutableList forwardList) {
        this.forwardList = forwardList;
    }

    @Override
    public final boolean contains(Object object) {
        return this.forwardList.contains(object);
    }

    @Override
    public final ImmutableList reverse() {
        return this.forwardList;
    }

    @Override
    public final Object get(int index) {
        Checks.checkElementIndex(index, this.size(), "index");
        return this.forwardList.get(this.reverseIndex(index));
    }

    @Override
    public final ImmutableList subList(int fromIndex, int toIndex) {
        Checks.checkRange(fromIndex, toIndex, this.size());
        // The range is mirrored and the forward slice is reversed: with forward size 5, subList(1,
        // 3) becomes forward subList(2, 4).reverse(), which holds forward elements 3 and 2.
        return this.forwardList.subList(this.forwardList.size() - toIndex, this.forwardList.size() - fromIndex).reverse();
    }

    @Override
    public final int indexOf(Object object) {
        // The first occurrence in reversed order is the last one in forward order, so lastIndexOf
        // is used and mirrored; a -1 result stays -1.
        int index = this.forwardList.lastIndexOf(object);
        return index >= 0 ? this.reverseIndex(index) : -1;
    }

    @Override
    public final int lastIndexOf(Object object) {
        int index = this.forwardList.indexOf(object);
        return index >= 0 ? this.reverseIndex(index) : -1;
    }

    public final int reverseIndex(int index) {
        // Mirrors an index: with size 5, index 0 maps to 4 and index 4 maps to 0.
        return this.forwardList.size() - 1 - index;
    }

    @Override
    public final int size() {
        return this.forwardList.size();
    }
}
