/*
 * Declares the accessors through which app code reaches its shared objects: network client and API
 * service, auth session, account, config and feature-flag sources, push, notification and
 * deep-link handlers, several SharedPreferences files, and more. Besides getters, onTrimMemory
 * takes an Android memory-trim level.
 */
package app.di;

import config.ConfigProvider;
import config.StoredConfigProvider;

import app.account.AccountProvider;
import app.analytics.AnalyticsLogger;
import app.auth.AuthSession;
import app.deeplink.DeepLinkRouter;
import app.notifications.NotificationHandler;
import app.prefetch.PageLoader;
import app.prefs.AppPrefs;
import app.prefs.SearchHistoryFactory;

import favorites.FavoritesRepository;

import push.PushClient;

import sharing.BadgeManager;

import subscriptions.AdvertisingIdRegistrar;

import android.content.SharedPreferences;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.Queue;
import java.util.concurrent.atomic.AtomicBoolean;

import api.ApiService;
import geo.CityResolver;
import counters.CounterSource;
import features.FeatureFlags;
import okhttp3.OkHttpClient;

/**
 * Accessors for app-wide shared objects.
 */
public interface AppComponent {
    ConfigProvider getConfigProvider();
    AccountProvider getAccountProvider();
    StoredConfigProvider getStoredConfigProvider();
    AdvertisingIdRegistrar getAdvertisingIdRegistrar();
    OkHttpClient getHttpClient();
    AnalyticsLogger getAnalyticsLogger();
    SearchHistoryFactory getSearchHistoryFactory();
    CounterSource getCounterSource();
    CityResolver getCityResolver();
    BadgeManager getBadgeManager();
    FavoritesRepository getFavoritesRepository();
    AuthSession getAuthSession();
    /**
     * Two separate preference files are exposed, one through getAppPreferences and one through
     * getSettingsPreferences.
     */
    SharedPreferences getAppPreferences();
    SharedPreferences getSettingsPreferences();
    LocalBroadcastManager getBroadcastManager();
    AppPrefs getAppPrefs();
    DeepLinkRouter getDeepLinkRouter();
    NotificationHandler getNotificationHandler();
    /**
     * Raw Queue with no element type, so callers cast what they take out of it.
     */
    Queue getPendingQueue();
    PageLoader getPageLoader();
    PushClient getPushClient();
    /**
     * A mutable flag object shared with its readers, rather than a boolean snapshot.
     */
    AtomicBoolean getRouteAvailableFlag();
    ApiService getApiService();
    FeatureFlags getFeatureFlags();
    /**
     * The level is one of the ComponentCallbacks2 TRIM_MEMORY_* values.
     */
    void onTrimMemory(int level);
}
