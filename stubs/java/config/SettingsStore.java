package config;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import android.util.Log;

/**
 * Stand-in for the analytics service's tracker (the Google Analytics v4 tracker, which is not served here). The app
 * names it config.SettingsStore, settings.SettingsStore and tracking.SettingsStore: this is the one type for all three.
 * It keeps the settings it was loaded with and every hit the app sends, and logs each hit; it sends nothing anywhere.
 */
public class SettingsStore {
    public static final String TAG = "SettingsStore";

    public final Map<String, String> settings;
    public final List<Map<String, String>> hits = Collections.synchronizedList(new ArrayList<Map<String, String>>());
    public volatile boolean enabled;
    public volatile String screenName;

    public SettingsStore(Map<String, String> settings) {
        this.settings = Collections.unmodifiableMap(new HashMap<>(settings));
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setScreenName(String screenName) {
        this.screenName = screenName;
    }

    /**
     * Records one hit (built by the tracking.*Builder classes) with the current screen name, while enabled.
     */
    public void track(Map<String, String> hit) {
        if (!enabled) {
            return;
        }
        Map<String, String> sent = new HashMap<>(hit);
        if (screenName != null) {
            sent.put("screen", screenName);
        }
        hits.add(sent);
        Log.d(TAG, String.valueOf(sent));
    }
}
