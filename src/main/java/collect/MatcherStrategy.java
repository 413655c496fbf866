/*
 * Holds the separator matcher and, for each split request, creates a MatchingSplitIterator over
 * the given text using that matcher.
 */
package collect;

import java.util.Iterator;

public final class MatcherStrategy {

    public final CharMatcher matcher;

    public MatcherStrategy(CharMatcher delimiterMatcher) {
        this.matcher = delimiterMatcher;
    }

    public Iterator<String> splitIterator(
            Splitter splitter, CharSequence toSplit) {

        return new MatchingSplitIterator(splitter, toSplit, matcher);
    }
}
