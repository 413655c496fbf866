/*
 * Shared loop that cuts input into parts between separators located by subclasses. It can drop
 * empty parts and stops once nextStart becomes -1. For example, "a,b" yields "a" (separator at 1,
 * nextStart 2) and then "b" (no separator, nextStart -1), and "a," yields "a" and then an empty
 * part unless omitEmpty is set.
 */
package collect;

/**
 * Базовый итератор частей строки для {@link Splitter}
 */
public abstract class SplittingIteratorBase extends BaseIterator<String> {

    public final CharMatcher matcher;
    public final boolean omitEmpty;
    public final CharSequence input;

    public int nextStart = 0;
    public int limit;

    public SplittingIteratorBase(Splitter splitter, CharSequence input) {

        matcher = splitter.getMatcher();
        omitEmpty = splitter.isOmitEmptyStrings();
        limit = Integer.MAX_VALUE;
        this.input = input;
    }

    @Override
    public final String computeNext() {

        int start = nextStart;

        while (nextStart != -1) {

            int end = 0;
            int separatorStart = separatorStart(nextStart);

            if (separatorStart == -1) {

                // разделителя нет: часть идёт до конца строки
                separatorStart = input.length();
                nextStart = -1;
                end = -1;

            } else {

                end = separatorEnd(separatorStart);
                nextStart = end;
            }

            // A separator that ends where the part starts would return the same empty step
            // forever, so the search moves one character ahead and stops once it passes the end.
            if (end == start) {

                end++;
                nextStart = end;

                if (nextStart > input.length()) {

                    nextStart = -1;
                    continue;

                } else {

                    continue;
                }

            }

            if (start < separatorStart) {
                input.charAt(start);
            }

            if (start < separatorStart) {
                input.charAt(separatorStart - 1);
            }

            // An empty part is dropped and the search restarts after its separator: with
            // omitEmpty, ",a" skips the empty part before the comma and yields only "a".
            if (omitEmpty && start == separatorStart) {

                start = nextStart;

            } else {

                // When only one more part is allowed, the rest of the input becomes that part
                // whatever separators it contains.
                if (limit == 1) {

                    separatorStart = input.length();
                    nextStart = -1;

                    if (separatorStart > start) {
                        input.charAt(separatorStart - 1);
                    }

                } else {
                    limit--;
                }

                return input.subSequence(start, separatorStart).toString();
            }
        }
        // Reached only after the last part has been returned or skipped, once nextStart has become
        // -1.
        finish();
        return null;
    }

    public abstract int separatorStart(int start);

    public abstract int separatorEnd(int separatorPosition);
}
