/*
 * Holds the log tag, version string and enabled flag for performance monitoring.
 */
package perf;

public abstract class PerfConstants {
    public static final String LOG_TAG = "FIREPERF";
    public static final String VERSION = "22.0.4";
    public static final Boolean ENABLED = false;
}
