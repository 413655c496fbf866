package ru.norlavia.android.app.util;

/**
 *
 * Utility class for controlling the capacity of arrays for efficient memory usage.
 *
 */
public abstract class ArrayCapacity {
    public static final Object[] EMPTY_ARRAY = new Object[0];
    public static final Object[] BUFFER_ARRAY = new Object[73];

    /**
     *
     * Returns the smallest value of the form {@code 2^n - 12} (n from 4 to 31)
     * that is not less than {@code minArraySize}, or {@code minArraySize}
     * itself if there is no such value.
     *
     */
    public static int nextArraySize(int minArraySize) {
        // Sizes run 4, 20, 52, 116 and so on, so 5 gives 20. Inputs of 4 or less, including
        // negatives, give 4.
        for (int i = 4; i < 32; ++i)
            if (minArraySize <= (1 << i) - 12)
                return (1 << i) - 12;

        return minArraySize;
    }

    /**
     *
     * Calculating the array size in elements so that it is fit for the given
     * minimum array size in elements. Result is guaranteed to be equal or bigger
     * than {@code minArraySize}.
     *
     */
    public static int nextArraySizeForElements(int minArraySize) {
        // Works in eighths: 3 elements become 24, which rounds up to 52, and 52 / 8 gives 6.
        return nextArraySize(minArraySize * 8) / 8;
    }
}
