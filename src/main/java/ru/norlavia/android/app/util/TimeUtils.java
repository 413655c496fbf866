package ru.norlavia.android.app.util;

/**
 * A time of day kept as one number: seconds since midnight, the form NotificationHandler reads for quiet hours.
 */
public abstract class TimeUtils {

    /**
     * 1 hour and 2 minutes give 3720.
     */
    public static long packTime(int hour, int minute) {
        return NavigationUtils.toSeconds(hour, minute);
    }

    /**
     * Returns {hour, minute}: 3725 gives {1, 2}.
     */
    public static int[] unpackTime(long time) {
        return NavigationUtils.secondsToHoursMinutes(time);
    }
}
