package config;

import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashSet;
import java.util.Set;

import ru.norlavia.android.app.util.SysUtils;

/**
 * The config last fetched from /api/1.0/mobile-app-config, kept in preferences with the time of
 * the fetch. The allowed paths are read from its "allowedPaths" array of strings, feature flags from
 * its "features" object of booleans.
 */
public class StoredConfigProvider implements ConfigProvider {

    public static final String TAG = StoredConfigProvider.class.getSimpleName();
    public static final String KEY_CONFIG = "config";
    public static final String KEY_LAST_UPDATE_TIME = "last_update_time";

    public final SharedPreferences preferences;

    public StoredConfigProvider(SharedPreferences preferences) {
        this.preferences = preferences;
    }

    public void store(JSONObject config, long updateTime) {
        preferences.edit()
                .putString(KEY_CONFIG, config.toString())
                .putLong(KEY_LAST_UPDATE_TIME, updateTime)
                .apply();
    }

    /**
     * 0 when no config was stored yet.
     */
    public long getLastUpdateTime() {
        return preferences.getLong(KEY_LAST_UPDATE_TIME, 0L);
    }

    /**
     * The stored config, or null when none was stored or it can't be read.
     */
    public final JSONObject getConfig() {
        String config = preferences.getString(KEY_CONFIG, null);
        if (config == null) {
            return null;
        }
        try {
            return new JSONObject(config);
        } catch (JSONException e) {
            SysUtils.logError(TAG, "Unable to read stored config", e);
            return null;
        }
    }

    @Override
    public Boolean getFlag(String name) {
        JSONObject config = getConfig();
        JSONObject features = config != null ? config.optJSONObject("features") : null;
        if (features == null || !(features.opt(name) instanceof Boolean)) {
            return null;
        }
        return (Boolean) features.opt(name);
    }

    @Override
    public Set<String> getAllowedPaths() {
        JSONObject config = getConfig();
        if (config == null) {
            return null;
        }
        try {
            JSONArray paths = config.optJSONArray("allowedPaths");
            if (paths == null) {
                return null;
            }
            Set<String> result = new HashSet<>(paths.length());
            for (int i = 0; i < paths.length(); i++) {
                result.add(paths.getString(i));
            }
            return result;
        } catch (JSONException e) {
            SysUtils.logError(TAG, "Unable to read stored config", e);
            return null;
        }
    }
}
