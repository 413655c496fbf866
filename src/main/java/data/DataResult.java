package data;

import java.util.HashMap;

/**
 * Named counters from the API (key to count), such as unread dialogs or listings per status.
 * Serializable, so the file cache tiers can keep it.
 */
public class DataResult extends HashMap<String, Integer> {

    /**
     * No counters at all; shared, so it must not be changed.
     */
    public static final DataResult EMPTY = new DataResult(0);

    public DataResult(int capacity) {
        super(capacity);
    }

    /**
     * Sum of all counters.
     */
    public int getTotal() {
        int total = 0;
        for (Integer value : values()) {
            if (value != null) {
                total += value;
            }
        }
        return total;
    }

    /**
     * True when no counter is above zero, so there is nothing to list and a teaser is shown
     * instead.
     */
    public boolean needsTeaser() {
        for (Integer value : values()) {
            if (value != null && value > 0) {
                return false;
            }
        }
        return true;
    }
}
