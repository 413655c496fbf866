/*
 * Stand-in for the crash-reporting service (Firebase Crashlytics, which is not served here).
 * It writes log lines, the user id and recorded exceptions to android.util.Log and keeps custom keys; it sends nothing
 * anywhere.
 */
package crash;

import android.util.Log;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public class CrashReporter {
    public static final String TAG = "CrashReporter";

    private static final CrashReporter instance = new CrashReporter();

    public final Map<String, String> customKeys = Collections.synchronizedMap(new LinkedHashMap<String, String>());

    public static CrashReporter getInstance() {
        return instance;
    }

    public void log(String message) {
        Log.i(TAG, message);
    }

    public void recordException(Throwable throwable) {
        Log.w(TAG, "Recorded " + throwable + " keys=" + customKeys, throwable);
    }

    public void setUserId(String userId) {
        Log.i(TAG, "User " + userId);
    }

    public void setCustomKey(String key, String value) {
        customKeys.put(key, value);
    }

    public void setCustomKey(String key, int value) {
        customKeys.put(key, String.valueOf(value));
    }
}
