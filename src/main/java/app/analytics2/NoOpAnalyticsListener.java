/*
 * Drops every Crashlytics event and writes only a log line saying it was skipped because Firebase
 * Analytics is absent.
 */
package app.analytics2;

import android.os.Bundle;

import logging.CrashlyticsLogger;

/**
 * Provides no-op for Crashlytics events forwarding.
 */
public class NoOpAnalyticsListener implements AnalyticsEventListener {

    @Override
    public void logEvent(String eventName, Bundle params) {
        CrashlyticsLogger.getInstance().log("Skipping logging Crashlytics event to Firebase, no Firebase Analytics");
    }
}
