/*
 * Runs the app's background workers through WorkManager, whose test driver (set up by TestApp)
 * runs enqueued work before the enqueue call returns. Most checks therefore read results right
 * away, from the component's stores, the stub server's request log, or WorkManager's work infos
 * tagged with the worker class name. Load-and-forget and prefetch instead poll the server log or
 * the loader's cache, up to 50 times at 50 ms, because their loading finishes on other threads.
 * setUp clears the request log so each test sees only its own requests.
 */
package ru.norlavia.android.app.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.work.ListenableWorker;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.testing.TestWorkerBuilder;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import apistub.ApiServer;
import app.prefetch.AsyncPageLoader;
import app.prefetch.CachedPage;
import app.prefetch.HttpPageLoader;
import okhttp3.ConnectionPool;
import ru.norlavia.android.app.ui.common.service.BaseWorker;
import ru.norlavia.android.app.App;
import ru.norlavia.android.app.TestApp;

@RunWith(RobolectricTestRunner.class)
public class BackgroundWorkersTest {

    private App app;
    private ApiServer server;

    @Before
    public void setUp() {
        app = (App) RuntimeEnvironment.getApplication();
        server = TestApp.server;
        server.clearRequests();
    }

    /**
     * Work infos are looked up by tag, which is the worker class name. All runs under that tag in
     * the test are returned, which is why callers check with contains.
     */
    private List<WorkInfo.State> states(Class<?> worker) throws Exception {
        return WorkManager.getInstance(app).getWorkInfosByTag(worker.getName()).get().stream()
                .map(WorkInfo::getState).collect(Collectors.toList());
    }

    /**
     * The path is matched exactly; query strings are kept apart in the request's query field.
     */
    private List<ApiServer.Request> requests(String path) {
        return server.requests().stream().filter(r -> r.path.equals(path)).collect(Collectors.toList());
    }

    @Test
    public void configUpdateStoresTheConfigWithItsTime() throws Exception {
        // The time is taken before enqueueing, so a stored time at or after it shows this run
        // stored the config.
        long before = System.currentTimeMillis();
        BackgroundWorker.enqueueConfigUpdate(app);
        assertTrue(app.getComponent().getStoredConfigProvider().getLastUpdateTime() >= before);
        assertTrue(app.getComponent().getStoredConfigProvider().getConfig().has("allowedPaths"));

        // A failed fetch fails the work and keeps the stored time.
        long stored = app.getComponent().getStoredConfigProvider().getLastUpdateTime();
        // The stub answers the next config request with 503.
        server.failNext("/api/1.0/mobile-app-config", 503, "{\"message\":\"down\"}");
        BackgroundWorker.enqueueConfigUpdate(app);
        assertEquals(stored, app.getComponent().getStoredConfigProvider().getLastUpdateTime());
        assertTrue(states(BackgroundWorker.class).contains(WorkInfo.State.FAILED));
    }

    @Test
    public void routeCheckSetsTheFlagWhenTheApiFailsButAProbeAnswers() throws Exception {
        // probeUrls is a shared static array; a copy is kept and written back in finally so later
        // tests see the original probes.
        String[] probes = EmbeddedWebFragmentWorker.probeUrls.clone();
        // The probes point at the replacement server here, so the check needs no outside network.
        java.util.Arrays.fill(EmbeddedWebFragmentWorker.probeUrls, server.origin() + "/dummy.txt");
        try {
            // The API answers here, so the route flag stays false.
            EmbeddedWebFragmentWorker.enqueueRouteCheck(app);
            assertFalse(app.getComponent().getRouteAvailableFlag().get());

            // With the API failing but a probe answering, the flag is set and the work does not
            // end as failed.
            server.failNext("/api/1.0/mobile-app-config", 503, "{\"message\":\"down\"}");
            EmbeddedWebFragmentWorker.enqueueRouteCheck(app);
            assertTrue(app.getComponent().getRouteAvailableFlag().get());
            assertFalse(states(EmbeddedWebFragmentWorker.class).contains(WorkInfo.State.FAILED));
        } finally {
            System.arraycopy(probes, 0, EmbeddedWebFragmentWorker.probeUrls, 0, probes.length);
        }
    }

    @Test
    public void loadAndForgetReplaysTheRequestWithItsUserAgentAndCookie() throws Exception {
        EmbeddedWebFragmentWorker.enqueueLoadAndForget(app, server.origin() + "/dummy.txt?pixel=1",
                "https://www.classifieds.example/page", "TestAgent/1", "track=abc");
        List<ApiServer.Request> replayed = List.of();
        // Up to 50 polls of 50 ms, about 2.5 s, for the replayed request to arrive.
        for (int i = 0; i < 50 && replayed.isEmpty(); i++) {
            Thread.sleep(50);
            replayed = requests("/dummy.txt");
        }
        // The replay is sent once, carrying the user agent, cookie and referer given to the
        // enqueue call.
        assertEquals(1, replayed.size());
        assertEquals("TestAgent/1", replayed.get(0).header("User-Agent"));
        assertEquals("track=abc", replayed.get(0).header("Cookie"));
        assertEquals("https://www.classifieds.example/page", replayed.get(0).header("Referer"));
    }

    @Test
    public void statEventsWaitForASessionAndGoOutInOrder() {
        // Without a session the event is only queued: one pending entry and no request.
        StatWorker.enqueueLogEvent(app, "action__a1_first", "one", null);
        assertEquals(1, app.getComponent().getPendingQueue().size());
        assertTrue(requests("/dummy.txt").isEmpty());

        Map<String, String> cookies = server.signIn("demo", "demo123");
        app.getComponent().getAuthSession().setCredentials(cookies.get("boobs"), cookies.get("ring"));
        // After sign-in, enqueueing a second event sends both. The asserts expect the new event
        // first and the queued one second, and the queue empty afterwards.
        StatWorker.enqueueLogEvent(app, "action__a1_second", "two", "https://www.classifieds.example/x");

        List<ApiServer.Request> sent = requests("/dummy.txt");
        assertEquals(2, sent.size());
        assertTrue(sent.get(0).query.contains("action=action__a1_second"));
        assertTrue(sent.get(1).query.contains("action=action__a1_first"));
        assertTrue(app.getComponent().getPendingQueue().isEmpty());
    }

    @Test
    public void setCityTakesACityOrRegionIdAndIgnoresAnUnknownOne() {
        // The unknown id 999999 leaves the selection at -1, while the known id 101 is stored.
        LocationWorker.enqueueSetCity(app, 999999);
        assertEquals(-1, app.getComponent().getAppPrefs().getSelectedGeo());
        LocationWorker.enqueueSetCity(app, 101);
        assertEquals(101, app.getComponent().getAppPrefs().getSelectedGeo());
    }

    @Test
    public void advertisingIdSendFailsWithoutPlayServicesAndSchedulesNothing() throws Exception {
        // The served AdvertisingIdClient gives no id here (on the test's main thread it refuses to run): the send
        // throws, the work fails and the daily work is not scheduled.
        BackgroundWorker.enqueueAdvertisingIdSend(app);
        assertTrue(states(BackgroundWorker.class).contains(WorkInfo.State.FAILED));
        // An empty list for the unique daily work name means it was never scheduled.
        assertTrue(WorkManager.getInstance(app)
                .getWorkInfosForUniqueWork("ru.norlavia.android.app.work.SEND_ADVERTISING_ID").get().isEmpty());
        assertTrue(requests("/api/v1.0/register-mobile-app-advert-id").isEmpty());

        // On a worker thread Play services are "not available": the daily worker fails, it does not retry.
        BackgroundWorker.SendAdvertisingIdWorker daily = TestWorkerBuilder.from(app,
                BackgroundWorker.SendAdvertisingIdWorker.class, Runnable::run).build();
        assertEquals(ListenableWorker.Result.failure(), Executors.newSingleThreadExecutor().submit(daily::doWork).get());
    }

    @Test
    public void prefetchStoresThePageAndTellsWhenItChanges() throws Exception {
        List<String> changed = new ArrayList<>();
        // The receiver records the URL extra of each prefetch-changed broadcast on the local bus.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                changed.add(intent.getStringExtra("ru.norlavia.android.app.extra.URL"));
            }
        }, new IntentFilter("ru.norlavia.android.app.broadcast.PREFETCH_CHANGED"));
        // Reaches through AsyncPageLoader to its HttpPageLoader delegate to read its caches and
        // HTTP client.
        HttpPageLoader loader = (HttpPageLoader) ((AsyncPageLoader) app.getComponent().getPageLoader()).delegate;
        String url = server.origin() + "/api/regions";

        CachedPage page = prefetch(loader, url, null);
        assertEquals("application/json", page.contentType);
        assertEquals("utf-8", page.charset);
        assertTrue(new String(page.body, "UTF-8").contains("Harbourton"));
        ApiServer.Request request = requests("/api/regions").get(0);
        // User-Agent and Cookie come from the NAME and DATA inputs of the prefetch work.
        assertEquals("TestAgent/1", request.header("User-Agent"));
        assertEquals("track=abc", request.header("Cookie"));
        // A first fetch, with no earlier page, must broadcast nothing.
        assertTrue(changed.isEmpty());

        // The page comes back with another length (a queued 200 answer): the cache holds the new one and a
        // broadcast names the URL.
        server.failNext("/api/regions", 200, "<html>moved</html>");
        page = prefetch(loader, url, page);
        assertEquals("text/html", page.contentType);
        // Idling the main looper delivers the change broadcast before it is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of(url), changed);
        assertNull(loader.fallbackCache.get(url));

        // An error answer is not stored, and its connection goes back to the pool
        server.failNext("/api/regions", 404, "<html>gone</html>");
        // Calls the loader directly, without a worker, for a 404 answer.
        loader.prefetch(url, null, null, null, true);
        ConnectionPool pool = loader.client.connectionPool();
        // Every pooled connection being idle shows the error response was closed and not left
        // holding its connection.
        assertEquals("no connection left in use", pool.connectionCount(), pool.idleConnectionCount());
        // The cache still holds the HTML page from the previous fetch.
        assertEquals("text/html", ((CachedPage) loader.cache.get(url)).contentType);
    }

    /**
     * Enqueues a prefetch with NOTIFY set, then polls the cache up to 50 times at 50 ms. Polling
     * stops once a page appears (when old is null) or the cached timestamp differs from old's. It
     * returns the last page read, which can still be old if nothing changed within about 2.5 s.
     */
    private CachedPage prefetch(HttpPageLoader loader, String url, CachedPage old) throws Exception {
        BaseWorker.enqueueWork(app, EmbeddedWebFragmentWorker.class, BaseWorker.actionBuilder("prefetch")
                .putString("URL", url).putString("REFERER", server.origin() + "/")
                .putString("NAME", "TestAgent/1").putString("DATA", "track=abc")
                .putBoolean("NOTIFY", true).build());
        CachedPage page = old;
        for (int i = 0; i < 50 && (page == null || (old != null && page.timestamp == old.timestamp)); i++) {
            Thread.sleep(50);
            page = (CachedPage) loader.cache.get(url);
        }
        return page;
    }
}
