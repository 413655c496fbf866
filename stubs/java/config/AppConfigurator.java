package config;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.res.XmlResourceParser;
import android.os.Bundle;
import android.util.Log;

import org.xmlpull.v1.XmlPullParser;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the analytics service's entry point (Google Analytics v4, which is not served here). It reads tracker
 * settings from an xml resource (&lt;string name="..."&gt;, &lt;bool name="..."&gt;, &lt;integer name="..."&gt;
 * entries under &lt;resources&gt;) into a {@link SettingsStore}, and once attached counts the activities the user
 * starts. It sends nothing anywhere.
 */
public class AppConfigurator {
    public static final String TAG = "AppConfigurator";

    private static AppConfigurator instance;

    public final Context context;
    public volatile int startedActivities;

    private AppConfigurator(Context context) {
        this.context = context;
    }

    public static synchronized AppConfigurator getInstance(Context context) {
        if (instance == null) {
            instance = new AppConfigurator(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * Starts watching the application's activities (the analytics service's automatic activity reports).
     */
    public void attach(Application application) {
        application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override public void onActivityCreated(Activity activity, Bundle bundle) { }
            @Override public void onActivityStarted(Activity activity) { startedActivities++; }
            @Override public void onActivityResumed(Activity activity) { }
            @Override public void onActivityPaused(Activity activity) { }
            @Override public void onActivityStopped(Activity activity) { }
            @Override public void onActivitySaveInstanceState(Activity activity, Bundle bundle) { }
            @Override public void onActivityDestroyed(Activity activity) { }
        });
    }

    /**
     * Reads the tracker settings from the given xml resource.
     */
    public SettingsStore loadSettings(int xmlResId) {
        Map<String, String> settings = new HashMap<>();
        try (XmlResourceParser parser = context.getResources().getXml(xmlResId)) {
            int event = parser.getEventType();
            String name = null;
            while (event != XmlPullParser.END_DOCUMENT) {
                if (event == XmlPullParser.START_TAG) {
                    name = parser.getAttributeValue(null, "name");
                } else if (event == XmlPullParser.TEXT && name != null) {
                    settings.put(name, parser.getText().trim());
                } else if (event == XmlPullParser.END_TAG) {
                    name = null;
                }
                event = parser.next();
            }
        } catch (Exception e) {
            Log.e(TAG, "Unable to read tracker settings", e);
        }
        return new SettingsStore(settings);
    }
}
