package text;

import markers.ReadOnlyMarker;

import java.util.Collection;

/**
    A collection of groups captured by a regex match.
*/
public interface MatchList extends Collection, ReadOnlyMarker {

    /**
     * Returns the captured group at the given position.
     */
    CapturedGroup get(int index);
}
