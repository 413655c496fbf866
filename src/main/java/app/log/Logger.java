/*
 * Fans log calls out to a static set of listeners. Each of logError, logWarning, logInfo and
 * logDebug loops over every registered listener and passes it the tag, message and throwable
 * unchanged. The For and ForClass variants build the tag from the simple name of the subject's
 * runtime class or of the given class, then delegate. With no listener added, messages go nowhere.
 */
package app.log;

import java.util.Collections;
import java.util.HashMap;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public abstract class Logger
{
    /**
     * Because the set is backed by a ConcurrentHashMap, a listener can be added while another
     * thread is dispatching without a ConcurrentModificationException. The 3 is only the initial
     * capacity.
     */
    public static final Set<LogListener> listeners = Collections.newSetFromMap(
            new ConcurrentHashMap<LogListener, Boolean>(3)
    );

    public static final HashMap<String, Integer> tagLevels = new HashMap<>();
    public static final HashMap<String, Boolean> tagStatuses = new HashMap<>();

    public static void addListener(LogListener logListener)
    {
        // This is a set, so adding an equal listener twice keeps one entry and that listener still
        // gets each message once.
        listeners.add(logListener);
    }

    public static void logInfoForClass(Class subjectClass, String message, Throwable error)
    {
        // The simple class name becomes the tag, for example "ViewUtils".
        logInfo(subjectClass.getSimpleName(), message, error);
    }

    public static void logInfoFor(Object subject, String message, Throwable error)
    {
        // Uses the runtime class, so a subclass instance is tagged with the subclass name. A null
        // subject throws NullPointerException from getClass().
        logInfo(
                subject.getClass().getSimpleName(),
                message,
                error
        );
    }

    public static void logInfo(String tag, String message, Throwable error)
    {
        // Listeners are called in the set's iteration order, which is unspecified. An exception
        // thrown by one listener stops delivery to the rest.
        for (LogListener listener : listeners) {
            listener.logInfo(tag, message, error);
        }
    }

    public static void logDebugFor(Object subject, String message, Throwable error)
    {
        logDebug(
                subject.getClass().getSimpleName(),
                message,
                error
        );
    }

    public static void logDebug(String tag, String message, Throwable error)
    {
        for (LogListener listener : listeners) {
            listener.logDebug(tag, message, error);
        }
    }

    public static void logErrorForClass(Class subjectClass, String message, Throwable error)
    {
        logError(subjectClass.getSimpleName(), message, error);
    }

    public static void logErrorFor(Object subject, String message, Throwable error)
    {
        logError(subject.getClass().getSimpleName(), message, error);
    }

    public static void logError(String tag, String message, Throwable error)
    {
        for (LogListener listener : listeners) {
            listener.logError(tag, message, error);
        }
    }

    public static void logWarningFor(Object subject, String message, Throwable error)
    {
        logWarning(subject.getClass().getSimpleName(), message, error);
    }

    public static void logWarning(String tag, String message, Throwable error)
    {
        for (LogListener listener : listeners) {
            listener.logWarning(tag, message, error);
        }
    }

    public interface LogListener
    {
        void logError(String tag, String message, Throwable error);

        void logWarning(String tag, String message, Throwable error);

        void logInfo(String tag, String message, Throwable error);

        void logDebug(String tag, String message, Throwable error);
    }

    /**
     * Leaves logError abstract, so a subclass must handle errors and overrides only the other
     * levels it wants. The other levels do nothing by default.
     */
    public abstract static class LogListenerAdapter implements LogListener
    {
        @Override
        public void logWarning(String tag, String message, Throwable error)
        {
        }

        @Override
        public void logInfo(String tag, String message, Throwable error)
        {
        }

        @Override
        public void logDebug(String tag, String message, Throwable error)
        {
        }
    }
}
