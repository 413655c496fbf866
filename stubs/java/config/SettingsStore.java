/*
 * Stand-in for the analytics service's tracker (the Google Analytics v4 tracker, which is not served here).
 * It logs every hit the app sends, with the current screen name; it sends nothing anywhere.
 */
package config;

import java.util.HashMap;
import java.util.Map;

import android.util.Log;

public class SettingsStore {
    public static final String TAG = "SettingsStore";

    private volatile String screenName;

    public void setEnabled(boolean enabled) {
    }

    public void setScreenName(String screenName) {
        this.screenName = screenName;
    }

    /**
     * Logs one hit (built by the tracking.*Builder classes) with the current screen name.
     */
    public void track(Map<String, String> hit) {
        Map<String, String> sent = new HashMap<>(hit);
        if (screenName != null) {
            sent.put("screen", screenName);
        }
        Log.d(TAG, String.valueOf(sent));
    }
}
