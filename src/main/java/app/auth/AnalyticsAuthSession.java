/*
 * Decorates an AuthSession whose getters pass straight through to the delegate, while clear and
 * each setter update the delegate and then push the new state outward. The crash reporter tracks
 * the user id and the keys user_name and user_ring. Analytics sees only the user id and the
 * isAuthorized property. Local broadcasts announce logout, login and ring changes. setUserId and
 * setUserLogin send no broadcast.
 */
package app.auth;

import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.firebase.analytics.FirebaseAnalytics;

import crash.CrashReporter;

import ru.norlavia.android.app.util.SysUtils;

/**
 * Wraps another session and mirrors its changes to broadcasts, the crash reporter and Firebase
 * Analytics. Each setter calls the delegate first, so a rejected value throws before anything is
 * reported.
 */
public class AnalyticsAuthSession implements AuthSession {

    /**
     * Holds the real session state; every getter answers from it, and every mutator calls it
     * before reporting.
     */
    public final AuthSession delegate;
    public final LocalBroadcastManager broadcaster;
    public final FirebaseAnalytics analytics;
    public final CrashReporter crashReporter;


    public AnalyticsAuthSession(AuthSession delegate, LocalBroadcastManager broadcaster, FirebaseAnalytics analytics, CrashReporter crashReporter) {
        this.delegate = delegate;
        this.broadcaster = broadcaster;
        this.analytics = analytics;
        this.crashReporter = crashReporter;
    }

    @Override
    public void clear() {
        delegate.clear();

        // These reads run after delegate.clear(), so the crash reporter gets the cleared id and an empty
        // string for a null login.
        crashReporter.setUserId(String.valueOf(getUserId()));
        crashReporter.setCustomKey("user_name", SysUtils.firstNonNull(getUserLogin(), ""));

        // Credentials is a RingToken, so user_ring is reported here only if the delegate still
        // returns credentials after clearing; otherwise the key is not touched.
        RingToken ring = getCredentials();
        if (ring != null) {
            crashReporter.setCustomKey("user_ring", ring.ring);
        }

        broadcaster.sendBroadcast(new Intent("ru.norlavia.android.app.broadcast.AUTH_LOGGED_OUT"));

        // Passing null to the analytics setUserId removes the user id from later events.
        analytics.setUserProperty("isAuthorized", "false");
        analytics.setUserId(null);
    }

    @Override
    public boolean isAuthorized() {
        return delegate.isAuthorized();
    }

    @Override
    public int getUserId() {
        return delegate.getUserId();
    }

    @Override
    public void setCredentials(String token, String ring) {
        delegate.setCredentials(token, ring);

        broadcaster.sendBroadcast(new Intent("ru.norlavia.android.app.broadcast.AUTH_LOGGED_IN"));

        // Unlike clear, this reports the ring argument directly rather than reading it back from
        // the delegate.
        crashReporter.setCustomKey("user_ring", ring);
        analytics.setUserProperty("isAuthorized", "true");
    }

    @Override
    public void setUserLogin(String login) {
        delegate.setUserLogin(login);
        crashReporter.setCustomKey("user_name", login);
    }

    @Override
    public void setUserId(int userId) {
        delegate.setUserId(userId);

        // The id is sent as decimal text, so 42 becomes "42", and 0 is sent as "0" rather than
        // being cleared.
        crashReporter.setUserId(String.valueOf(userId));

        analytics.setUserId(String.valueOf(userId));
    }

    @Override
    public String getUserLogin() {
        return delegate.getUserLogin();
    }

    @Override
    public AnonymousCredentials getAnonymousCredentials() {
        return delegate.getAnonymousCredentials();
    }

    @Override
    public void setRing(String ring) {
        delegate.setRing(ring);

        broadcaster.sendBroadcast(new Intent("ru.norlavia.android.app.broadcast.AUTH_RING_CHANGED"));

        crashReporter.setCustomKey("user_ring", ring);
    }

    @Override
    public Credentials getCredentials() {
        return delegate.getCredentials();
    }

}
