/*
 * Finds separators one character at a time for the shared splitting loop: each separator is a
 * single character accepted by the matcher.
 */
package collect;

/**
 * Итератор частей для {@link Splitter}, разбивающий строку по подходящим символам
 */
public final class MatchingSplitIterator extends SplittingIteratorBase {

    public final CharMatcher matcher2;

    public MatchingSplitIterator(
            Splitter splitter,
            CharSequence toSplit,
            CharMatcher matcher) {
        super(splitter, toSplit);
        this.matcher2 = matcher;
    }

    @Override
    public final int separatorStart(int start) {

        CharSequence input = super.input;
        int length = input.length();

        // start equals the length after a separator in the last position, which gives an empty
        // scan and -1 so that a final empty part follows.
        Checks.checkPositionIndex(start, length, "index");
        for (int i = start; i < length; i++) {

            if (matcher2.matches(input.charAt(i)))
                return i;
        }

        return -1;
    }

    @Override
    public final int separatorEnd(int separatorPosition) {
        // Every separator is exactly one character wide, so the next part begins right after it.
        return separatorPosition + 1;
    }
}
