/*
 * Stand-in for the analytics service's entry point (Google Analytics v4, which is not served here). It hands out the
 * tracker, a {@link SettingsStore}; it watches nothing and sends nothing anywhere.
 */
package config;

import android.app.Application;
import android.content.Context;

public class AppConfigurator {
    private static AppConfigurator instance;

    public static synchronized AppConfigurator getInstance(Context context) {
        if (instance == null) {
            instance = new AppConfigurator();
        }
        return instance;
    }

    /**
     * Where the analytics service starts its automatic activity reports; this stand-in reports nothing.
     */
    public void attach(Application application) {
    }

    /**
     * The tracker configured by the given xml resource; this stand-in keeps no settings.
     */
    public SettingsStore loadSettings(int xmlResId) {
        return new SettingsStore();
    }
}
