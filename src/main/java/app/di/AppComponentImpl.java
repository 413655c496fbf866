/*
 * Builds each shared service once, inside the constructor, in dependency order: OkHttp client and
 * request executor, then the auth session, then the API client, then layered caches that feed the
 * account, city and counter sources, then analytics, push, local broadcast receivers, page
 * loading, preferences, config and the notification handler. Last, it sets crash-reporter keys.
 * Most getters return those fields; the two SharedPreferences getters look the file up on each
 * call. In-memory caches are recorded in lists that onTrimMemory walks to clear them under memory
 * pressure.
 */
package app.di;

import config.AppConfigProvider;
import config.CompositeConfigProvider;
import config.ConfigProvider;
import config.StoredConfigProvider;

import config.SettingsStore;

import counters.CounterSource;
import counters.NotificationCounterSource;

import geo.CachedCityResolver;
import geo.CityResolver;

import push.AlternativePushClient;
import push.FcmPushClient;
import push.PushClient;
import push.RingFilter;

import app.account.AccountProvider;
import app.account.AccountRepository;
import app.analytics.AnalyticsLogger;
import app.analytics.AnalyticsTracker;
import app.analytics.SafeAnalyticsLogger;
import app.auth.AnalyticsAuthSession;
import app.auth.AuthSession;
import app.auth.PersistentAuthSession;
import app.deeplink.DeepLinkRouter;
import app.log.Logger;
import app.notifications.NotificationHandler;
import app.prefetch.AsyncPageLoader;
import app.prefetch.HttpPageLoader;
import app.prefetch.PageLoader;
import app.prefs.AppPrefs;
import app.prefs.SearchHistoryFactory;

import api.ApiClient;
import api.ApiService;

import okhttp3.OkHttpClient;

import http.DefaultRequestExecutor;
import http.RequestExecutor;
import http.RequestInterceptor;

import tracking.AuthScopedCookieStore;

import caching.AuthScopedCache;
import caching.AuthScopedValueCache;
import caching.SynchronizedCache;
import caching.SynchronizedValueCache;

import boot.BootConfigSource;
import boot.RemoteBootConfigSource;

import favorites.FavoritesRepository;
import favorites.RemoteFavoritesRepository;

import sharing.AppBadgeManager;
import sharing.BadgeManager;

import subscriptions.AdvertisingIdRegistrar;

import features.FeatureFlags;

import crash.CrashReporter;

import cache.Cache;
import cache.BoundedTtlCache;
import cache.ExpirableCache;
import cache.FileCache;
import cache.FileValueCache;
import cache.KeyedValueCache;
import cache.LruTtlCache;
import cache.SoftValueCache;
import cache.StaleAwareFileCache;
import cache.TieredCache;
import cache.ValueCache;
import cache.WeakTtlCache;

import init.AppInitializer;

import android.content.BroadcastReceiver;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.messaging.FirebaseMessaging;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import ru.norlavia.android.app.App;
import ru.norlavia.android.app.service.BackgroundWorker;
import ru.norlavia.android.app.service.PushNotificationsWorker;
import ru.norlavia.android.app.ui.common.fragment.EmbeddedWebFragment;
import ru.norlavia.android.app.ui.widget.UserWidgetProvider;
import ru.norlavia.android.app.util.NavigationUtils;
import ru.norlavia.android.app.util.StringUtils;
import ru.norlavia.android.app.util.SysUtils;

public class AppComponentImpl implements AppComponent {
    public final Context context;
    public final OkHttpClient httpClient;
    /**
     * A plain LinkedList created once; getPendingQueue hands out this same instance every time.
     */
    public final Queue pendingQueue;
    /**
     * One flag instance is handed to ApiClient and returned by getRouteAvailableFlag, so both see the same
     * state.
     */
    public final AtomicBoolean routeAvailable = new AtomicBoolean(false);
    public final ApiService apiService;
    /**
     * Shared by ApiClient and by both push clients, and carries the default User-Agent and Accept
     * headers.
     */
    public final RequestExecutor requestExecutor;
    public final AuthSession authSession;
    public final LocalBroadcastManager localBroadcastManager;
    public final AccountProvider accountProvider;
    public final ConfigProvider configProvider;
    public final StoredConfigProvider storedConfigProvider;
    public final AdvertisingIdRegistrar advertisingIdRegistrar;
    public final PushClient pushClient;
    public final CounterSource counterSource;
    public final CityResolver cityResolver;
    public final PageLoader pageLoader;
    public final BootConfigSource bootConfig;
    public final FavoritesRepository favoritesRepository;
    public final AnalyticsLogger analyticsLogger;
    public final AuthScopedCookieStore cookieStore;
    public final BadgeManager badgeManager;
    public final NotificationHandler notificationHandler;
    public final SearchHistoryFactory searchHistoryFactory;
    public final AppPrefs appPrefs;
    public final DeepLinkRouter deepLinkRouter;
    public final CrashReporter crashReporter;
    public final FirebaseAnalytics analytics;
    public final FeatureFlags featureFlags;
    /**
     * Only caches passed through registerMemoryCache or registerKeyedCache are cleared on trim. The
     * file-backed caches built here are not registered, so they survive a trim.
     */
    public final List memoryCaches = new ArrayList();
    /**
     * Filled by registerKeyedCache with the counts memory chain and the geo LRU cache.
     */
    public final List keyedCaches = new ArrayList();
    public final List queueCaches = new ArrayList();

    /**
     * The context must be the App instance, because it is cast to App further down. Field
     * assignment order matters wherever a helper method reads a field, since the compiler does not
     * check those reads.
     */
    public AppComponentImpl(Context context, SettingsStore settingsStore) {
        this.context = context;
        this.localBroadcastManager = LocalBroadcastManager.getInstance(context);
        this.pendingQueue = new LinkedList();
        File cacheDir = context.getCacheDir();
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        TimeUnit unit = TimeUnit.SECONDS;
        // Connect and read timeouts are 30 seconds each, and every call goes through
        // RequestInterceptor.
        builder = builder.connectTimeout(30L, unit)
                .readTimeout(30L, unit)
                .addInterceptor(new RequestInterceptor());
        File okHttpCacheDir = new File(cacheDir, "okhttp");
        // 5242880 bytes is 5 × 1024 × 1024, a 5 MiB HTTP response cache in the okhttp subfolder of
        // the app cache directory.
        builder = builder.cache(new okhttp3.Cache(okHttpCacheDir, 5242880L));
        this.httpClient = builder.build();
        HashMap defaultHeaders = new HashMap();
        // The platform http.agent value, or the fallback text when it is absent, goes through
        // StringUtils.sanitizeHeader and is then joined by one space to
        // NavigationUtils.getUserAgent().
        String userAgent = StringUtils.sanitizeHeader((String) SysUtils.firstNonNull(System.getProperty("http.agent"), "No http.agent property")) + " " + NavigationUtils.getUserAgent();
        defaultHeaders.put("User-Agent", userAgent);
        defaultHeaders.put("Accept", "application/json");
        this.requestExecutor = new DefaultRequestExecutor(defaultHeaders, 30000L);
        // Throws ClassCastException if the context passed in is not the App.
        App app = (App) context;
        this.analytics = FirebaseAnalytics.getInstance(context);
        this.crashReporter = SysUtils.obtainCrashReporter(app);
        SharedPreferences authPrefs = context.getSharedPreferences("auth", 0);
        PersistentAuthSession persistentAuth = new PersistentAuthSession(authPrefs);
        // The session must exist before wrapWithAuth, wrapWithAuthCache or createPushHandler is
        // called. Those methods read this.authSession, and before this assignment they would see
        // null.
        this.authSession = new AnalyticsAuthSession(persistentAuth, localBroadcastManager, analytics, crashReporter);
        this.cookieStore = new AuthScopedCookieStore(authSession);
        // Kept as the concrete ApiClient so that setRefreshing can be called, while the field is
        // typed as ApiService.
        ApiClient apiClient = new ApiClient(this.authSession, this.requestExecutor, 74, this.routeAvailable, this.cookieStore);
        this.apiService = apiClient;
        apiClient.setRefreshing(true);

        // In-memory tier with a 5-minute TTL (300000 ms). It is scoped to the account first, then
        // wrapped by SynchronizedCache, then registered so a trim clears it.
        LruTtlCache countsCache = new LruTtlCache(TimeUnit.MINUTES.toMillis(5L), 10);
        Cache countsChain = wrapWithAuth(countsCache);
        Cache countsSynchronized = wrapSynchronized(countsChain);
        Cache countsMemoryCache = registerKeyedCache(countsSynchronized);

        File countFile = new File(cacheDir, "counts.cache");
        // File tier for counts with a 10-day TTL, wrapped for auth scope and synchronization in
        // the same way as the memory tier.
        BoundedTtlCache countsFileCache = new BoundedTtlCache(countFile, TimeUnit.DAYS.toMillis(10L), 10, false);
        Cache countsFileChain = wrapWithAuth(countsFileCache);
        Cache countsFileSynchronized = wrapSynchronized(countsFileChain);

        // User info memory tier with a 5-minute TTL. It is account-scoped, synchronized and
        // registered in memoryCaches.
        SoftValueCache userInfoSoftCache = new SoftValueCache(TimeUnit.MINUTES.toMillis(5L));
        ValueCache userInfoAuthCache = wrapWithAuthCache(userInfoSoftCache);
        ValueCache userInfoSynchronized = wrapSynchronizedValueCache(userInfoAuthCache);
        ValueCache userInfoMemoryCache = registerMemoryCache(userInfoSynchronized);

        File cacheFile = new File(cacheDir, "user.cache");
        // User info file tier with a 10-day TTL in user.cache, scoped and synchronized but not
        // registered.
        FileValueCache fileValueCache = new FileValueCache(cacheFile, TimeUnit.DAYS.toMillis(10L), false);
        ValueCache userCache = wrapWithAuthCache(fileValueCache);
        ValueCache userSynchronizedCache = wrapSynchronizedValueCache(userCache);

        // Each section gets a memory view and a file view under the same key. Every memory view
        // wraps the single countsMemoryCache chain, and that is the chain a trim clears.
        KeyedValueCache sectionCountsCache = new KeyedValueCache(countsMemoryCache, "favorites");
        KeyedValueCache sectionCountsStore = new KeyedValueCache(countsFileSynchronized, "favorites");
        KeyedValueCache statusCountsCache = new KeyedValueCache(countsMemoryCache, "bulletins");
        KeyedValueCache statusCountsStore = new KeyedValueCache(countsFileSynchronized, "bulletins");
        KeyedValueCache dealCountsCache = new KeyedValueCache(countsMemoryCache, "deals");
        KeyedValueCache dealCountsStore = new KeyedValueCache(countsFileSynchronized, "deals");

        // Arguments come in pairs, memory view then file view: user info first, then favorites,
        // bulletins and deals counts.
        this.accountProvider = new AccountRepository(
                this.apiService,
                app,
                this.localBroadcastManager,
                userInfoMemoryCache,
                userSynchronizedCache,
                sectionCountsCache,
                sectionCountsStore,
                statusCountsCache,
                statusCountsStore,
                dealCountsCache,
                dealCountsStore
        );

        // Geo data uses a weak-reference tier with two 30-minute values in front of a file tier in
        // geo.cache, built with a 1-day value, a 30-minute value and true.
        WeakTtlCache geoWeakCache = new WeakTtlCache(TimeUnit.MINUTES.toMillis(30L), TimeUnit.MINUTES.toMillis(30L));
        File geoFile = new File(cacheDir, "geo.cache");
        StaleAwareFileCache staleCache = new StaleAwareFileCache(geoFile, TimeUnit.DAYS.toMillis(1L), TimeUnit.MINUTES.toMillis(30L), true);
        TieredCache tieredCache = new TieredCache(geoWeakCache, staleCache);
        LruTtlCache geoLruCache = new LruTtlCache(TimeUnit.DAYS.toMillis(1L), 10);
        // Registered directly, with no auth scoping or SynchronizedCache wrapper, unlike the
        // counts chain.
        Cache geoCache = registerKeyedCache(geoLruCache);

        // The resolver gets two caches. The tiered one is not registered and so survives a trim;
        // the LRU one, with a 1-day TTL, is cleared on trim.
        this.cityResolver = new CachedCityResolver(this.apiService, tieredCache, geoCache);

        // Unread-notification counts reuse the two shared counts chains, each under its own key.
        KeyedValueCache unreadCountsCache = new KeyedValueCache(countsMemoryCache, "unread-notifications");
        KeyedValueCache unreadCountsStore = new KeyedValueCache(countsFileSynchronized, "unread-notification");

        this.counterSource = new NotificationCounterSource(this.apiService, app, localBroadcastManager, unreadCountsCache, unreadCountsStore);

        this.bootConfig = new RemoteBootConfigSource(this.apiService);
        this.favoritesRepository = new RemoteFavoritesRepository(this.apiService);
        AnalyticsTracker tracker = new AnalyticsTracker(app, settingsStore, this.analytics, this.crashReporter);
        this.analyticsLogger = new SafeAnalyticsLogger(tracker);
        // unit is still TimeUnit.SECONDS from the HTTP setup, so maxRate is 10 × 1000 = 10000 ms.
        long maxRate = unit.toMillis(10L);
        Logger.addListener(new SysUtils.ThrottledLogger(this.analyticsLogger, maxRate));
        this.badgeManager = new AppBadgeManager(app);

        FirebaseMessaging firebase;
        try {
            firebase = FirebaseMessaging.getInstance();
        } catch (IllegalStateException e) {
            // Firebase was not initialized yet; initialize it and retry
            AppInitializer.initialize(context);
            // This retry is outside the try. If getInstance still throws after initialization, the
            // IllegalStateException leaves the constructor.
            firebase = FirebaseMessaging.getInstance();
        }

        // createPushHandler reads requestExecutor and authSession through this, and both are
        // assigned above.
        PushClient pushHandler = createPushHandler(app, firebase);
        // Must be assigned before notificationHandler is built, which takes this field.
        this.pushClient = new RingFilter(pushHandler);

        BroadcastReceiver pushWorkerReceiver = new PushNotificationsWorker.BroadcastReceiver();
        IntentFilter pushFilter = PushNotificationsWorker.BroadcastReceiver.actionFilter;
        // LocalBroadcastManager delivers only broadcasts sent inside this process, so only in-app
        // senders reach these receivers.
        this.localBroadcastManager.registerReceiver(pushWorkerReceiver, pushFilter);

        BroadcastReceiver logoutReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context ctx, Intent intent) {
                // A RuntimeException from the cookie sync is logged and swallowed, so the badge
                // reset, widget refresh and config update after logout still run.
                try {
                    EmbeddedWebFragment.syncCookies(NavigationUtils.buildParamsForContext(ctx));
                } catch (RuntimeException e1) {
                    Logger.logErrorFor(this, "Unable to store cookies", e1);
                }
                // Logout resets the app badge to zero.
                SysUtils.setBadgeCount(app, 0);
                UserWidgetProvider.requestUpdate(ctx);
                BackgroundWorker.enqueueConfigUpdate(app);
            }
        };
        IntentFilter logoutFilter = new IntentFilter("ru.norlavia.android.app.broadcast.AUTH_LOGGED_OUT");
        this.localBroadcastManager.registerReceiver(logoutReceiver, logoutFilter);

        BroadcastReceiver configReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context ctx, Intent intent) {
                BackgroundWorker.enqueueConfigUpdate(app);
            }
        };
        // Login only enqueues a config update, the same update that logout also enqueues.
        IntentFilter configFilter = new IntentFilter("ru.norlavia.android.app.broadcast.AUTH_LOGGED_IN");
        this.localBroadcastManager.registerReceiver(configReceiver, configFilter);

        File prefetchDir = new File(cacheDir, "prefetch");
        // Prefetched pages have a 10-day TTL and 10485760 bytes, which is 10 × 1024 × 1024 = 10
        // MiB. They are wrapped by auth scope, so entries are tied to the account.
        FileCache prefetchCache = new FileCache(prefetchDir, TimeUnit.DAYS.toMillis(10L), 10485760L, 1000, true);
        Cache prefetchAuth = wrapWithAuth(prefetchCache);
        Cache prefetchSynchronized = wrapSynchronized(prefetchAuth);

        File resDir = new File(cacheDir, "prefetch-res");
        // Prefetched resources have a 30-day TTL and the same 10 MiB figure. They are only
        // synchronized, not scoped to the account.
        FileCache resCache = new FileCache(resDir, TimeUnit.DAYS.toMillis(30L), 10485760L, 1000, false);
        Cache resSynchronized = wrapSynchronized(resCache);

        // The loader combines the shared OkHttp client with the page and resource file caches, and
        // AsyncPageLoader wraps it.
        HttpPageLoader httpPageLoader = new HttpPageLoader(this.httpClient, prefetchSynchronized, resSynchronized, this.localBroadcastManager);
        this.pageLoader = new AsyncPageLoader(httpPageLoader);

        this.searchHistoryFactory = new SearchHistoryFactory(app, this.authSession);
        // Android returns one shared instance per preference name, so appPrefs and
        // advertisingIdRegistrar share the "settings" file.
        SharedPreferences userPrefs = getSettingsPreferences();
        this.appPrefs = new AppPrefs(app, userPrefs, this.localBroadcastManager);
        this.deepLinkRouter = new DeepLinkRouter(context, app, this.authSession);
        // Mode 0 is Context.MODE_PRIVATE. The config file backs StoredConfigProvider.
        SharedPreferences bootPrefs = app.getSharedPreferences("config", 0);
        this.storedConfigProvider = new StoredConfigProvider(bootPrefs);
        // StoredConfigProvider is listed before AppConfigProvider in the array passed to the
        // composite.
        ConfigProvider[] providers = new ConfigProvider[]{
                storedConfigProvider,
                new AppConfigProvider(app)
        };
        this.configProvider = new CompositeConfigProvider(providers);
        // FeatureFlags reads the composite provider, not the stored provider alone.
        this.featureFlags = new FeatureFlags(this.configProvider);

        SharedPreferences appPreferences = getAppPreferences();
        // Receives the RingFilter-wrapped pushClient, not the raw handler that createPushHandler
        // returned.
        this.notificationHandler = new NotificationHandler(
                app,
                this.pushClient,
                this.counterSource,
                this.deepLinkRouter,
                this.authSession,
                appPreferences,
                this.localBroadcastManager,
                this.analyticsLogger
        );

        // The same settings file that appPrefs and both push clients read.
        SharedPreferences advertisingIdPrefs = getSettingsPreferences();
        // 7 days is 604800000 ms.
        long freshnessMs = TimeUnit.DAYS.toMillis(7L);
        this.advertisingIdRegistrar = new AdvertisingIdRegistrar(app, advertisingIdPrefs, this.apiService, freshnessMs);

        // String.valueOf turns the id into text; a null reference would be recorded as the text
        // "null".
        this.crashReporter.setUserId(String.valueOf(this.authSession.getUserId()));
        // A null login is recorded as an empty string.
        this.crashReporter.setCustomKey("user_name", (String) SysUtils.firstNonNull(this.authSession.getUserLogin(), ""));
        AuthSession.RingToken credentials = this.authSession.getCredentials();
        // With no credentials, as when logged out, the user_ring key is not set.
        if (credentials != null) {
            this.crashReporter.setCustomKey("user_ring", credentials.ring);
        }
        // The count is incremented before it is read, so the recorded count_starts includes the
        // current start.
        this.appPrefs.incrementStartCount();
        this.crashReporter.setCustomKey("count_starts", this.appPrefs.getStartCount());
        this.crashReporter.setCustomKey("model", Build.MODEL);
    }

    /**
     * The synchronized wrappers need no instance state, so they are static. The auth wrappers
     * below read authSession and therefore cannot be static.
     */
    public static Cache wrapSynchronized(Cache cache) {
        return new SynchronizedCache(cache);
    }

    public static ValueCache wrapSynchronizedValueCache(ValueCache cache) {
        return new SynchronizedValueCache(cache);
    }

    /**
     * Returns its argument so registration can sit inside an assignment chain.
     */
    public ValueCache registerMemoryCache(ValueCache cache) {
        this.memoryCaches.add(cache);
        return cache;
    }

    /**
     * Returns its argument, the same as registerMemoryCache.
     */
    public Cache registerKeyedCache(Cache cache) {
        this.keyedCaches.add(cache);
        return cache;
    }

    /**
     * Reads this.authSession at call time, so it must run only after the session field is
     * assigned.
     */
    public Cache wrapWithAuth(Cache cache) {
        return new AuthScopedCache(cache, this.authSession);
    }

    public ValueCache wrapWithAuthCache(ValueCache cache) {
        return new AuthScopedValueCache(cache, this.authSession);
    }

    @Override
    public ConfigProvider getConfigProvider() {
        return this.configProvider;
    }

    @Override
    public AccountProvider getAccountProvider() {
        return this.accountProvider;
    }

    @Override
    public StoredConfigProvider getStoredConfigProvider() {
        return this.storedConfigProvider;
    }

    @Override
    public AdvertisingIdRegistrar getAdvertisingIdRegistrar() {
        return this.advertisingIdRegistrar;
    }

    @Override
    public OkHttpClient getHttpClient() {
        return this.httpClient;
    }

    @Override
    public AnalyticsLogger getAnalyticsLogger() {
        return this.analyticsLogger;
    }

    @Override
    public SearchHistoryFactory getSearchHistoryFactory() {
        return this.searchHistoryFactory;
    }

    @Override
    public CounterSource getCounterSource() {
        return this.counterSource;
    }

    @Override
    public CityResolver getCityResolver() {
        return this.cityResolver;
    }

    @Override
    public BadgeManager getBadgeManager() {
        return this.badgeManager;
    }

    @Override
    public FavoritesRepository getFavoritesRepository() {
        return this.favoritesRepository;
    }

    @Override
    public AuthSession getAuthSession() {
        return this.authSession;
    }

    @Override
    public SharedPreferences getAppPreferences() {
        // Looked up on every call in mode 0 (MODE_PRIVATE). The platform returns the same
        // SharedPreferences instance for the same name.
        return this.context.getSharedPreferences("app_pref", 0);
    }

    @Override
    public SharedPreferences getSettingsPreferences() {
        // The same settings file is handed to appPrefs, to the advertising-id registrar and to the
        // push clients.
        return this.context.getSharedPreferences("settings", 0);
    }

    @Override
    public LocalBroadcastManager getBroadcastManager() {
        return this.localBroadcastManager;
    }

    @Override
    public NotificationHandler getNotificationHandler() {
        return this.notificationHandler;
    }

    @Override
    public DeepLinkRouter getDeepLinkRouter() {
        return this.deepLinkRouter;
    }

    @Override
    public AppPrefs getAppPrefs() {
        return this.appPrefs;
    }

    @Override
    public Queue getPendingQueue() {
        return this.pendingQueue;
    }

    @Override
    public PageLoader getPageLoader() {
        return this.pageLoader;
    }

    @Override
    public AtomicBoolean getRouteAvailableFlag() {
        return this.routeAvailable;
    }

    @Override
    public ApiService getApiService() {
        return this.apiService;
    }

    @Override
    public FeatureFlags getFeatureFlags() {
        return this.featureFlags;
    }

    // Drops all registered caches on the running-low levels (10..15) and from level 60 up
    @Override
    public void onTrimMemory(int level) {
        // RUNNING_LOW is 10 and RUNNING_CRITICAL is 15; MODERATE is 60. Levels 5, 20 and 40 fall
        // into neither branch, so nothing is cleared, while level 80 takes the second branch. Both
        // branches clear the same three lists.
        if (level >= ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW && level <= ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL) {
            // Entries are cleared but stay registered, so each later trim clears them again.
            Iterator it = this.memoryCaches.iterator();
            while (it.hasNext()) {
               ((ValueCache) it.next()).clear();
            }
            Iterator it1 = this.keyedCaches.iterator();
            while (it1.hasNext()) {
               ((Cache) it1.next()).clear();
            }
            Iterator it2 = this.queueCaches.iterator();
            while (it2.hasNext()) {
               ((ExpirableCache) it2.next()).clear();
            }
        } else if (level >= ComponentCallbacks2.TRIM_MEMORY_MODERATE) {
            Iterator it3 = this.memoryCaches.iterator();
            while (it3.hasNext()) {
               ((ValueCache) it3.next()).clear();
            }
            Iterator it4 = this.keyedCaches.iterator();
            while (it4.hasNext()) {
               ((Cache) it4.next()).clear();
            }
            Iterator it5 = this.queueCaches.iterator();
            while (it5.hasNext()) {
               ((ExpirableCache) it5.next()).clear();
            }
        }
    }

    @Override
    public PushClient getPushClient() {
        return this.pushClient;
    }

    // Uses Firebase push unless it is unavailable and the alternative provider is available
    public final PushClient createPushHandler(App app, FirebaseMessaging firebaseMessaging) {
        // The FCM client is built before availability is checked, so its constructor runs even
        // when the alternative client is returned.
        FcmPushClient fcmClient = new FcmPushClient(
                app,
                this.requestExecutor,
                this.authSession,
                firebaseMessaging,
                "PUSH_APP_ID",
                getSettingsPreferences(),
                74
        );
        // Only one case selects the alternative: FCM unavailable and the alternative available. If
        // both are unavailable, the FCM client is still returned.
        if (FcmPushClient.isAvailable(app) || !AlternativePushClient.isAvailable(app)) {
            return fcmClient;
        }
        return AlternativePushClient.create(
                app,
                this.requestExecutor,
                this.authSession,
                "ALT_PUSH_APP_ID",
                getSettingsPreferences(),
                74
        );
    }
}
