/*
 * Forwards each Crashlytics event unchanged to the analytics connector, tagging every event with
 * the origin string "clx".
 */
package app.analytics2;

import android.os.Bundle;

import connector.AnalyticsConnector;

/**
 * Implements forwarding of Crashlytics-events to the Firebase-SDK.
 */
public class CrashlyticsAnalyticsListener implements AnalyticsEventListener {

    public final AnalyticsConnector analytics;

    public CrashlyticsAnalyticsListener(AnalyticsConnector analytics) {
        this.analytics = analytics;
    }

    @Override
    public void logEvent(String eventName, Bundle params) {
        // The origin argument comes first; the event name and params pass through as received.
        analytics.logEvent("clx", eventName, params);
    }
}
