package app.certificates;

public abstract class ValueLookup {
    /**
     * Returns the value among 1..6 whose ordinal (value - 1) equals the given index, or 1 when none matches.
     */
    public static int lookupValue(int i) {
        int[] values = new int[]{1, 2, 3, 4, 5, 6};
        for (int index = 0; index < 6; index++) {
            int val = values[index];
            if (val == 0) throw null;
            if (val - 1 == i) return val;
        }

        // E.g. 0 gives 1 and 5 gives 6, while -1 or 6 fall through to 1.
        return 1;
    }
}
