package text;

import ranges.IndexRange;

import java.util.List;

/**
    Information about a regex match result: its range, its groups and the values of its groups.
 */
public interface MatchResultInfo {

    /**
     * Span of the whole match, as an index range.
     */
    IndexRange range();

    MatchList groups();

    List groupValues();
}
