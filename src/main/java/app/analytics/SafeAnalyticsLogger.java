/*
 * Wraps another AnalyticsLogger and forwards each call to it unchanged. Any RuntimeException the
 * wrapped call throws is caught and logged at debug level through SysUtils instead of reaching the
 * caller. Nothing is retried or returned, so a failed call is simply dropped, while Errors, which
 * are not RuntimeExceptions, still propagate.
 */
package app.analytics;

import android.app.Activity;
import android.os.Bundle;

import ru.norlavia.android.app.util.SysUtils;

public class SafeAnalyticsLogger implements AnalyticsLogger {
    /**
     * Not checked for null: a null value makes each forwarded call throw NullPointerException
     * inside its try block, where it is caught and logged.
     */
    public final AnalyticsLogger wrapped;

    public SafeAnalyticsLogger(AnalyticsLogger wrapped) {
        this.wrapped = wrapped;
    }

    public void trackScreen(String screenName) {
        try {
            wrapped.trackScreen(screenName);
        }
        catch (RuntimeException e) {
            // trackActivityScreen logs this same message, so the log text alone does not tell the
            // two failures apart.
            SysUtils.logDebug(this, "Unable to log screen", e);
        }
    }

    public void trackShare(String type, String id) {
        try {
            wrapped.trackShare(type, id);
        }
        catch (RuntimeException e) {
            SysUtils.logDebug(this, "Unable to log share", e);
        }
    }

    public void trackRating(int rate, String type, String id) {
        try {
            wrapped.trackRating(rate, type, id);
        }
        catch (RuntimeException e) {
            SysUtils.logDebug(this, "Unable to log rating", e);
        }
    }

    public void trackNavigation(int eventId) {
        try {
            wrapped.trackNavigation(eventId);
        }
        catch (RuntimeException e) {
            // trackNavigationEvent logs this same message.
            SysUtils.logDebug(this, "Unable to log navigation", e);
        }
    }

    public void trackLogin(String method, boolean success, Number id, String login) {
        try {
            wrapped.trackLogin(method, success, id, login);
        }
        catch (RuntimeException e) {
            SysUtils.logDebug(this, "Unable to log login", e);
        }
    }

    public void trackTechEvent(int eventId, String label, long value) {
        try {
            wrapped.trackTechEvent(eventId, label, value);
        }
        catch (RuntimeException e) {
            SysUtils.logDebug(this, "Unable to log tech", e);
        }
    }

    public void trackAction(int actionId) {
        try {
            wrapped.trackAction(actionId);
        }
        catch (RuntimeException e) {
            SysUtils.logDebug(this, "Unable to log action", e);
        }
    }

    public void finishTiming(int categoryId, int resultId, String label) {
        try {
            wrapped.finishTiming(categoryId, resultId, label);
        }
        catch (RuntimeException e) {
            SysUtils.logDebug(this, "Unable to finish timing", e);
        }
    }

    public void startTiming(int categoryId) {
        try {
            wrapped.startTiming(categoryId);
        }
        catch (RuntimeException e) {
            SysUtils.logDebug(this, "Unable to start timing", e);
        }
    }

    public void trackNavigationEvent(int eventId, String label, long value) {
        try {
            wrapped.trackNavigationEvent(eventId, label, value);
        }
        catch (RuntimeException e) {
            SysUtils.logDebug(this, "Unable to log navigation", e);
        }
    }

    public void setAttribute(String key, String value) {
        try {
            wrapped.setAttribute(key, value);
        }
        catch (RuntimeException e) {
            SysUtils.logDebug(this, "Unable to log attribute", e);
        }
    }

    public void trackActivityScreen(int id, Activity activity) {
        try {
            // When the wrapped call fails partway, the work already done is not undone. For
            // example, AnalyticsTracker may already have tracked the screen when setCurrentScreen
            // throws.
            wrapped.trackActivityScreen(id, activity);
        }
        catch (RuntimeException e) {
            SysUtils.logDebug(this, "Unable to log screen", e);
        }
    }

    public void trackActionEvent(int eventId, String label, long value) {
        try {
            wrapped.trackActionEvent(eventId, label, value);
        }
        catch (RuntimeException e) {
            // trackAction logs this same message.
            SysUtils.logDebug(this, "Unable to log action", e);
        }
    }

    public void logCustomEvent(String id, Bundle data) {
        try {
            wrapped.logCustomEvent(id, data);
        }
        catch (RuntimeException e) {
            SysUtils.logDebug(this, "Unable to log custom event", e);
        }
    }

    public void trackContentView(String type, String id) {
        try {
            wrapped.trackContentView(type, id);
        }
        catch (RuntimeException e) {
            SysUtils.logDebug(this, "Unable to log content view", e);
        }
    }
}
