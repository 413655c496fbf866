/*
 * Converts the positions of a java.util.regex MatchResult into IndexRange values through
 * RangeUtils.between; toRange and toGroupRange only delegate to matchRange and groupRange.
 */
package text;

import ranges.IndexRange;
import ranges.RangeUtils;

import java.util.regex.MatchResult;

public abstract class MatchResultUtils {
    public static final IndexRange toRange(MatchResult matchResult) {
        return matchRange(matchResult);
    }

    public static final IndexRange toGroupRange(MatchResult matchResult, int index) {
        return groupRange(matchResult, index);
    }

    public static final IndexRange matchRange(MatchResult matchResult) {
        return RangeUtils.between(matchResult.start(), matchResult.end());
    }

    public static final IndexRange groupRange(MatchResult matchResult, int index) {
        // The index must not exceed groupCount, or start and end throw; a group that did not take
        // part gives -1 for both, and that is passed on unchanged.
        return RangeUtils.between(matchResult.start(index), matchResult.end(index));
    }
}
