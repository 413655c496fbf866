package app.log;

import java.util.Collections;
import java.util.HashMap;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public abstract class Logger2
{
    /**
     * A concurrent set: listeners can be added while another thread is dispatching, without
     * ConcurrentModificationException. Adding an equal listener twice keeps one entry, and there
     * is no way to remove one.
     */
    public static final Set<LogListener> listeners = Collections.newSetFromMap(
            new ConcurrentHashMap<LogListener, Boolean>(3)
    );

    public static final HashMap<String, Integer> tagLevels = new HashMap<>();
    public static final HashMap<String, Boolean> tagStatuses = new HashMap<>();

    public static void addListener(LogListener logListener)
    {
        listeners.add(logListener);
    }

    public static void logInfoForClass(Class serviceClass, String tag, Throwable error)
    {
        // The simple class name becomes the service type, for example "ViewUtils".
        logInfo(serviceClass.getSimpleName(), tag, error);
    }

    public static void logInfoFor(Object service, String tag, Throwable error)
    {
        logInfo(
                service.getClass().getSimpleName(),
                tag,
                error
        );
    }

    public static void logInfo(String serviceType, String tag, Throwable error)
    {
        // With no listeners registered, logging does nothing. A listener that throws stops
        // delivery to the remaining listeners, and the exception reaches the caller.
        for (LogListener listener : listeners) {
            listener.logInfo(serviceType, tag, error);
        }
    }

    public static void logDebugFor(Object service, String tag, Throwable error)
    {
        logDebug(
                service.getClass().getSimpleName(),
                tag,
                error
        );
    }

    public static void logDebug(String serviceType, String tag, Throwable error)
    {
        for (LogListener listener : listeners) {
            listener.logDebug(serviceType, tag, error);
        }
    }

    public static void logErrorForClass(Class serviceClass, String tag, Throwable error)
    {
        logError(serviceClass.getSimpleName(), tag, error);
    }

    public static void logErrorFor(Object service, String tag, Throwable error)
    {
        logError(service.getClass().getSimpleName(), tag, error);
    }

    public static void logError(String serviceType, String tag, Throwable error)
    {
        // The same dispatch rules apply to every level: unordered delivery to each registered
        // listener.
        for (LogListener listener : listeners) {
            listener.logError(serviceType, tag, error);
        }
    }

    public static void logWarningFor(Object service, String tag, Throwable error)
    {
        logWarning(service.getClass().getSimpleName(), tag, error);
    }

    public static void logWarning(String serviceType, String tag, Throwable error)
    {
        for (LogListener listener : listeners) {
            listener.logWarning(serviceType, tag, error);
        }
    }

    public interface LogListener
    {
        void logError(String x, String y, Throwable z);

        void logWarning(String x, String y, Throwable z);

        void logInfo(String x, String y, Throwable z);

        void logDebug(String x, String y, Throwable z);
    }

    /**
     * logError stays abstract, so subclasses must handle errors. Warning, info and debug default
     * to no-ops.
     */
    public abstract static class LogListenerAdapter implements LogListener
    {
        @Override
        public void logWarning(String x, String y, Throwable z)
        {
        }

        @Override
        public void logInfo(String x, String y, Throwable z)
        {
        }

        @Override
        public void logDebug(String x, String y, Throwable z)
        {
        }
    }
}
