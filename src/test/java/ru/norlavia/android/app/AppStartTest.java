/*
 * Checks the App's start under Robolectric: its component is built once, Firebase and the push
 * chain are set up, and three rules are installed. The trim test counts city-suggestion requests
 * on the stub server to see when the resolver's cache was dropped. The handler test makes a
 * recording lambda the default handler before installing the App's handler, and restores the old
 * handler afterwards. The logger test records analytics calls through a dynamic proxy of
 * AnalyticsLogger, and moves the throttle's clock by resetting lastLogTime.
 */
package ru.norlavia.android.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.ComponentCallbacks2;
import android.os.TransactionTooLargeException;

import com.google.firebase.FirebaseApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Proxy;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeoutException;

import app.analytics.AnalyticsLogger;
import app.di.AppComponent;
import push.RingFilter;
import ru.norlavia.android.app.model.exception.ConnectionException;
import ru.norlavia.android.app.util.SysUtils;

/**
 * The application's start (issue 3): App.onCreate, the component with its whole graph, and the rules the start
 * installs (memory trimming, the uncaught handler, the throttled connection-error report).
 */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void startBuildsTheComponentOnce() {
        App app = (App) RuntimeEnvironment.getApplication();
        AppComponent component = app.getComponent();
        // The second call returns the same instance, and a start count of 1 shows the App's start
        // ran only once.
        assertSame(component, app.getComponent());
        assertEquals(1, component.getAppPrefs().getStartCount());
        // The push chain needs Firebase: started on the component's retry path
        assertFalse(FirebaseApp.getApps(app).isEmpty());
        assertTrue(component.getPushClient() instanceof RingFilter);
    }

    @Test
    public void trimDropsRegisteredCachesOnlyWhenMemoryRunsLow() throws Exception {
        App app = (App) RuntimeEnvironment.getApplication();
        geo.CityResolver resolver = app.getComponent().getCityResolver();
        // Clearing the log makes suggestions() count only the lookups below.
        TestApp.server.clearRequests();
        resolver.findByLocation(47.2, 39.7);
        // UI_HIDDEN is not low memory, so the repeated lookup for the same point is served from
        // the cache: 1 request so far.
        app.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN);
        resolver.findByLocation(47.2, 39.7);
        assertEquals(1, suggestions());
        // RUNNING_CRITICAL and COMPLETE each drop the cache, so each lookup after them goes to the
        // server: 1 + 1 + 1 = 3.
        app.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL);
        resolver.findByLocation(47.2, 39.7);
        app.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_COMPLETE);
        resolver.findByLocation(47.2, 39.7);
        assertEquals(3, suggestions());
    }

    /**
     * Matches on the path prefix, so lookups for any coordinates are counted.
     */
    static long suggestions() {
        return TestApp.server.requests().stream().filter(r -> r.path.startsWith("/api/1.0/suggest_city/")).count();
    }

    @Test
    public void uncaughtHandlerSwallowsFinalizerTimeoutsAndLargeTransactionsOnly() {
        List<Throwable> passedOn = new ArrayList<>();
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        // The recording lambda becomes the handler the installed one passes unhandled errors to,
        // so passedOn holds exactly what it let through.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> passedOn.add(e));
        try {
            App.installUncaughtHandler();
            Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
            handler.uncaughtException(new Thread("FinalizerWatchdogDaemon"), new TimeoutException());
            handler.uncaughtException(new Thread("main"), new RuntimeException(new TransactionTooLargeException()));
            RuntimeException other = new RuntimeException(new TimeoutException());
            handler.uncaughtException(new Thread("main"), other);
            assertEquals(List.of(other), passedOn);
        } finally {
            // Restoring the previous handler keeps the installed one from applying to later tests
            // in the same JVM.
            Thread.setDefaultUncaughtExceptionHandler(previous);
        }
    }

    @Test
    public void connectionErrorsReachAnalyticsAtMostOncePerWindow() {
        List<Object> reported = new ArrayList<>();
        // The proxy records the second argument of every call made on the logger, whichever method
        // is called.
        AnalyticsLogger analytics = (AnalyticsLogger) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class[]{AnalyticsLogger.class}, (proxy, method, args) -> reported.add(args[1]));
        // The throttle window is 60 000 ms.
        SysUtils.ThrottledLogger logger = new SysUtils.ThrottledLogger(analytics, 60_000L);
        // Both connection errors fall within one window, so only the first reaches analytics.
        logger.logError("t", "down", new ConnectionException(null, false));
        logger.logError("t", "down", new UnknownHostException());
        assertEquals(1, reported.size());
        // Zeroing the last report time puts it far outside the window. Of the two calls that
        // follow, exactly one is recorded, bringing the count to 2.
        logger.lastLogTime = 0;
        logger.logError("t", "bug", new IllegalStateException());
        logger.logError("t", "down", new UnknownHostException());
        assertEquals(2, reported.size());
    }
}
