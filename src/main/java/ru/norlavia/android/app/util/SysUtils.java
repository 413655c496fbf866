/*
 * Shared helpers: pending-intent flag values, crash and analytics log listeners, thread and
 * argument checks, null and type helpers, JSON reads, and activity and badge calls that log
 * failures instead of throwing. The two listener classes extend Logger's adapter.
 * CrashlyticsLogger forwards messages to the crash reporter, which obtainCrashReporter fetches,
 * initializing the app first when needed. ThrottledLogger turns connection errors into at most one
 * analytics event per throttle window. The static logError and logDebug here delegate to Logger.
 */
package ru.norlavia.android.app.util;

import android.app.Application;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Looper;
import android.util.Log;
import android.webkit.WebView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.File;
import java.io.IOException;
import java.net.ConnectException;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

import app.analytics.AnalyticsLogger;
import java.util.function.Consumer;
import java.util.function.Function;
import app.log.Logger;
import crash.CrashReporter;
import init.AppInitializer;
import ru.norlavia.android.app.App;
import ru.norlavia.android.app.R;
import ru.norlavia.android.app.model.exception.ConnectionException;
import ru.norlavia.android.app.model.exception.TemporaryUnavailableException;
import ru.norlavia.android.app.model.exception.UnauthorizedException;

public abstract class SysUtils {
    public static final String TAG = "SysUtils";

    public static final int PENDING_INTENT_IMMUTABLE = PendingIntent.FLAG_IMMUTABLE;

    // FLAG_MUTABLE exists since Android 12 only
    public static final int PENDING_INTENT_MUTABLE =
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0;

    /**
     * Carries the log text as its message, with an optional cause, so the crash reporter records a
     * plain message as an exception.
     */
    public static class NonFatalException extends RuntimeException {
        public NonFatalException(String message, Throwable cause) {
            super(message, cause);
        }
    }

    /**
     * Forwards log calls to the crash reporter from obtainCrashReporter. Every method catches RuntimeException
     * and falls back to Log.e, so logging never throws into the caller.
     */
    public static class CrashlyticsLogger extends Logger.LogListenerAdapter {
        public static final String LOG_TAG = "SysUtils$a";
        public final Application application;

        public CrashlyticsLogger(Application application) {
            this.application = application;
        }

        @Override
        public void logError(String tag, String msg, Throwable throwable) {
            try {
                final String log = tag + ": " + msg;
                // A null throwable still produces a non-fatal record, so plain error messages
                // reach the report. Connectivity, unauthorized and temporary-unavailable errors
                // are dropped entirely, neither logged nor recorded.
                if (throwable == null) {
                    getCrashReporter().log(log);
                    getCrashReporter().recordException(new NonFatalException(log, null));
                } else if (!(throwable instanceof ConnectionException
                        || throwable instanceof UnknownHostException
                        || throwable instanceof ConnectException
                        || throwable instanceof UnauthorizedException
                        || throwable instanceof TemporaryUnavailableException)) {
                    getCrashReporter().log(log);
                    getCrashReporter().recordException(new NonFatalException(log, throwable));
                }
            } catch (RuntimeException e) {
                Log.e(LOG_TAG, "Crashlytics log failed", e);
            }
        }

        @Override
        public void logWarning(String tag, String msg, Throwable throwable) {
            try {
                // Only the prefixed message reaches the reporter log, without the tag, and the
                // throwable is recorded as is, not wrapped in NonFatalException.
                getCrashReporter().log("WARNING: " + msg);
                if (throwable != null) {
                    getCrashReporter().recordException(throwable);
                }
            } catch (RuntimeException e) {
                Log.e(LOG_TAG, "Crashlytics log failed", e);
            }
        }

        @Override
        public void logInfo(String tag, String msg, Throwable throwable) {
            try {
                getCrashReporter().log("WARNING: " + msg);
                if (throwable != null) {
                    getCrashReporter().recordException(throwable);
                }
            } catch (RuntimeException e) {
                Log.e(LOG_TAG, "Crashlytics log failed", e);
            }
        }

        @Override
        public void logDebug(String tag, String msg, Throwable throwable) {
            try {
                getCrashReporter().log("DEBUG: " + msg);
                if (throwable != null) {
                    getCrashReporter().recordException(throwable);
                }
            } catch (RuntimeException e) {
                Log.e(LOG_TAG, "Crashlytics log failed", e);
            }
        }

        /**
         * Looked up on every call rather than cached, so a reporter that only becomes available
         * later is picked up.
         */
        public final CrashReporter getCrashReporter() {
            return obtainCrashReporter(application);
        }
    }

    // Initializes the app and retries when the crash reporter is not available yet
    public static CrashReporter obtainCrashReporter(Application application) {
        // The catch treats IllegalStateException from getInstance as "not initialized yet". The
        // initializer runs once and the lookup is repeated, and a second failure propagates to the
        // caller, where CrashlyticsLogger's own catch logs it.
        try {
            return CrashReporter.getInstance();
        } catch (IllegalStateException e) {
            AppInitializer.initialize(application);
            return CrashReporter.getInstance();
        }
    }

    /**
     * Sends one analytics tech event for a connection-type error, then suppresses further events
     * until throttleMillis have passed. Other errors and the other log levels are ignored and do
     * not move the window.
     */
    public static class ThrottledLogger extends Logger.LogListenerAdapter {
        public final AnalyticsLogger delegate;
        public final long throttleMillis;
        /**
         * volatile makes a time written by one logging thread visible to the others.
         */
        public volatile long lastLogTime = 0;

        public ThrottledLogger(AnalyticsLogger delegate, long throttleMillis) {
            this.delegate = delegate;
            this.throttleMillis = throttleMillis;
        }

        @Override
        public void logError(String tag, String msg, Throwable throwable) {
            // The initial value of 0 lets the first error through. Example: with throttleMillis
            // 60000 and the last event at t=100000, the next event can be sent only once the clock
            // is past 160000.
            if (lastLogTime < System.currentTimeMillis() - throttleMillis) {
                if (throwable instanceof ConnectionException
                        || throwable instanceof UnknownHostException
                        || throwable instanceof ConnectException) {
                    delegate.trackTechEvent(R.string.app_connect_error, "", 0L);
                    lastLogTime = System.currentTimeMillis();
                }
            }
        }
    }

    /**
     * Holds the wall-clock time at which the class was initialized.
     */
    public static final AtomicLong startTime = new AtomicLong(System.currentTimeMillis());

    
    public static void checkNotEmpty(String value) {
        if (StringUtils.isEmpty(value)) {
            throw new IllegalArgumentException("Value should not be empty");
        }
    }

    
    public static void checkUiThread() {
        if (!isUiThread()) {
            throw new RuntimeException("It should be UI thread");
        }
    }

    
    public static boolean booleanOrDefault(@Nullable Boolean value, boolean defaultValue) {
        return value != null ? value : defaultValue;
    }

    
    public static Intent createShareIntent(String text) {
        return new Intent(Intent.ACTION_SEND)
                .setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, text);
    }

    
    public static File ensureDir(File dir) throws IOException {
        if (!dir.exists()) {
            // mkdirs creates any missing parent directories too, and its failure is turned into an
            // IOException.
            if (!dir.mkdirs()) {
                throw new IOException("Unable to create dir");
            }
        }
        return dir;
    }

    
    public static boolean isEmptyCollection(Collection collection) {
        return collection == null || collection.isEmpty();
    }

    
    public static boolean isOutdatedWebView(WebView webView) {
        // A null WebView counts as not outdated.
        return webView != null && isOutdatedChrome(webView.getSettings().getUserAgentString());
    }

    
    public static boolean isOutdatedChrome(String userAgent) {
        // Matches Chrome major versions 10 to 47 ([1-3][0-9] or 4[0-7]) followed by a dot.
        // "Chrome/48." and single-digit versions do not match, and the whole user agent must
        // match.
        Pattern pattern = Pattern.compile(".* Chrome/([1-3][0-9]|4[0-7])\\..*");
        Matcher matcher = pattern.matcher(userAgent);
        return matcher.matches();
    }

    
    public static boolean canHandleIntent(Intent intent, Context context) {
        return true;
    }

    
    public static boolean isUiThread() {
        // A thread without a looper gets null from myLooper, so it is never treated as the UI
        // thread.
        return Looper.getMainLooper() == Looper.myLooper();
    }

    
    public static <T> List<T> unmodifiableListOf(T... vararg) {
        // Arrays.asList gives a fixed-size view backed by the varargs array, and the unmodifiable
        // wrapper blocks every change through the list.
        return Collections.unmodifiableList(Arrays.asList(vararg));
    }

    
    public static void logDebug(Object subject, String message, Throwable throwable) {
        Logger.logDebugFor(subject, message, throwable);
    }

    
    public static void logError(String tag, String message, Throwable throwable) {
        Logger.logError(tag, message, throwable);
    }

    
    public static <T> HashSet<T> hashSetOf(T... vararg) {
        // Returns a new mutable set on every call, with duplicate arguments collapsed.
        return new HashSet<>(Arrays.asList(vararg));
    }

    
    public static <T> T firstNonNull(T value, T ifNull) {
        return value != null ? value : ifNull;
    }

    
    public static <T> void acceptIfNotNull(@Nullable T value,
                                           @NonNull Consumer<T> action) {
        if (value != null) {
            action.accept(value);
        }
    }

    
    public static String getStringOrNull(JSONObject data, String key) {
        return getStringOrDefault(data, key, null);
    }

    
    public static String getStringOrDefault(JSONObject data, String key, String defaultValue) {
        // isNull is true for a missing key and for JSON null, so both give the default. optString
        // converts a present non-string value to its string form.
        if (data.isNull(key)) {
            return defaultValue;
        } else {
            return data.optString(key, defaultValue);
        }
    }

    
    public static <I, O> O applyIfInstance(
            Class<I> type, Object value, Function<I, O> mapper, O defValue) {
        // isInstance is false for null, so a null value always yields defValue without calling the
        // mapper.
        if (type.isInstance(value)) {
            return mapper.apply(type.cast(value));
        } else {
            return defValue;
        }
    }

    
    public static <I> void acceptIfInstance(Class<I> type, Object value, Consumer<I> action) {
        if (type.isInstance(value)) {
            action.accept(type.cast(value));
        }
    }

    
    public static boolean startActivitySafely(@Nullable Context context,
                                              @Nullable Intent intent) {
        // A null context or a null intent returns false without trying to start anything.
        if (context == null) {
            return false;
        }
        if (intent == null) {
            return false;
        }
        try {
            context.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException ex) {
            //ignore
        } catch (RuntimeException ex) {
            logError(TAG, "Unable to start activity", ex);
        }
        return false;
    }

    
    /**
     * Failures from the component or the badge manager are logged and never thrown.
     */
    public static void setBadgeCount(App app, int count) {
        try {
            app.getComponent().getBadgeManager().setCount(count);
        } catch (RuntimeException ex) {
            logError(TAG, "Unable to set badge", ex);
        }
    }
}
