package features;

import config.ConfigProvider;

/**
 * Switches for parts of the app, from the "features" object of the site's mobile-app config
 * ({"features": {"nativeMessaging": true, "searchHistory": false, "homeSearch": true}}). Null when the config does
 * not say, so callers pick their own default.
 */
public class FeatureFlags {

    public final ConfigProvider config;

    public FeatureFlags(ConfigProvider config) {
        this.config = config;
    }

    public Boolean isNativeMessagingEnabled() {
        return config.getFlag("nativeMessaging");
    }

    public Boolean isSearchHistoryEnabled() {
        return config.getFlag("searchHistory");
    }

    public Boolean isHomeSearchEnabled() {
        return config.getFlag("homeSearch");
    }
}
