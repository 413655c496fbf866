/*
 * Tests the cache classes on their own and in combination. The in-memory LruTtlCache; the
 * file-backed BoundedTtlCache, FileValueCache and FileCache under the context's cache directory;
 * StaleAwareFileCache joined to WeakTtlCache by TieredCache; and the auth-scoped wrappers tied to
 * a PersistentAuthSession. The last test goes through the app component's account provider, to see
 * the tiers under a real loader while the stub server fails.
 */
package cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.Map;

import app.auth.AuthSession;
import app.auth.PersistentAuthSession;
import app.di.AppComponent;
import caching.AuthScopedCache;
import caching.AuthScopedValueCache;
import data.DataResult;
import provider.Future;
import ru.norlavia.android.app.App;
import ru.norlavia.android.app.TestApp;

@RunWith(RobolectricTestRunner.class)
public class CacheTiersTest {

    final Context context = RuntimeEnvironment.getApplication();
    final File dir = context.getCacheDir();

    @Test
    public void memoryTierKeepsUntilTtlAndDropsOldestPastLimit() {
        // With a limit of 2, the third put evicts "a", the oldest entry.
        LruTtlCache cache = new LruTtlCache(60_000L, 2);
        cache.put("a", "1");
        cache.put("b", "2");
        cache.put("c", "3");
        assertNull(cache.get("a"));
        assertEquals("3", cache.get("c"));

        // A lifetime of 0 ms makes an entry unreadable as soon as it is stored.
        LruTtlCache expired = new LruTtlCache(0L, 2);
        expired.put("a", "1");
        assertNull(expired.get("a"));
    }

    @Test
    public void fileTiersOutliveTheirInstanceButNotTheirLifetime() {
        File counts = new File(dir, "counts.cache");
        new BoundedTtlCache(counts, 60_000L, 2, false).put("a", "1");
        // A second instance on the same file reads what the first one wrote.
        BoundedTtlCache reopened = new BoundedTtlCache(counts, 60_000L, 2, false);
        assertEquals("1", reopened.get("a"));
        // At the limit the whole map goes, then the new entry is added.
        reopened.put("b", "2");
        // After "b" the map holds a and b, so putting "c" clears both; the test checks only that
        // "a" is gone.
        reopened.put("c", "3");
        assertNull(reopened.get("a"));
        assertEquals("3", reopened.get("c"));

        File user = new File(dir, "user.cache");
        new FileValueCache(user, 60_000L, true).put("u");
        assertEquals("u", new FileValueCache(user, 60_000L, true).get());
        // The age is taken from the file's modification time, so backdating it by 61 s exceeds the
        // 60 s lifetime.
        user.setLastModified(System.currentTimeMillis() - 61_000L);
        assertNull(new FileValueCache(user, 60_000L, true).get());

        FileCache pages = new FileCache(new File(dir, "prefetch"), 60_000L, 1_000_000L, 2, true);
        pages.put("p1", "1");
        // Backdating the first file by one second makes p1 the oldest by modification time even if
        // the three puts share a clock tick.
        new File(dir, "prefetch").listFiles()[0].setLastModified(System.currentTimeMillis() - 1000L);
        pages.put("p2", "2");
        pages.put("p3", "3");
        assertNull("oldest file trimmed past maxFiles", pages.get("p1"));
        assertEquals("3", pages.get("p3"));
    }

    @Test
    public void geoTiersFallBackToTheFileAndUseTheStaleLifetimeOnceExtended() {
        File geo = new File(dir, "geo.cache");
        StaleAwareFileCache file = new StaleAwareFileCache(geo, 60_000L, 0L, true);
        file.put("tree");
        TieredCache tiers = new TieredCache(new WeakTtlCache(60_000L, 60_000L), file);
        assertEquals("tree", tiers.get());
        assertTrue(tiers.isValid());
        // extendLifetime switches the file to its stale lifetime, which is 0 here.
        file.extendLifetime();
        assertFalse("stale lifetime 0 ends at once", file.isValid());
        // A new tier pair with empty memory gets the value from the file, but a stale file value
        // makes the pair report invalid.
        TieredCache restarted = new TieredCache(new WeakTtlCache(60_000L, 60_000L), file);
        assertEquals("tree", restarted.get());
        assertFalse("the file's stale value gives the memory tier no fresh lifetime", restarted.isValid());
        tiers.clear();
        assertFalse(tiers.isValid());
        assertNull(tiers.get());
    }

    @Test
    public void authScopedTiersKeepValuesPerAccountAndDropThemOnChange() {
        // A separate preferences file keeps this session apart from the app's own session.
        AuthSession session = new PersistentAuthSession(context.getSharedPreferences("auth-test", 0));
        Cache counts = new AuthScopedCache(new LruTtlCache(60_000L, 10), session);
        ValueCache user = new AuthScopedValueCache(new FileValueCache(new File(dir, "u.cache"), 60_000L, false), session);
        counts.put("k", "guest");
        // Moving from guest to signed in changes the scope, so the guest value is dropped.
        session.setCredentials("token-1", "ring-1");
        assertNull("a guest value is not the user's", counts.get("k"));
        counts.put("k", "one");
        user.put("user-one");
        assertEquals("one", counts.get("k"));
        assertEquals("user-one", new AuthScopedValueCache(new FileValueCache(new File(dir, "u.cache"), 60_000L, false), session).get());

        session.clear();
        assertNull(counts.get("k"));
        assertNull(user.get());
        // Signing back in with the same credentials does not bring the values back.
        session.setCredentials("token-1", "ring-1");
        assertNull("the other scope's values were dropped, not hidden", counts.get("k"));
        assertNull(user.get());
    }

    @Test
    public void accountLoadersFallBackToTheFileTierAfterATrimAndYieldDefaultsSignedOut() throws Exception {
        AppComponent component = ((App) context).getComponent();
        // Signed out, the loader yields the shared DataResult.EMPTY instance itself, not an equal
        // copy.
        assertSame(DataResult.EMPTY, load(component));

        Map<String, String> session = TestApp.server.signIn("demo", "demo123");
        component.getAuthSession().setCredentials(session.get("boobs"), session.get("ring"));
        DataResult counts = (DataResult) load(component);
        assertEquals(Integer.valueOf(4), counts.get("all"));

        // A trim drops the memory tier; with the API failing, the file tier's copy is delivered.
        component.onTrimMemory(80);
        TestApp.server.failNext("/api/1.0/personal/bulletins/count", 503, "{}");
        TestApp.server.clearRequests();
        assertEquals(counts, load(component));
        int calls = 0;
        for (apistub.ApiServer.Request r : TestApp.server.requests()) {
            if (r.path.equals("/api/1.0/personal/bulletins/count")) calls++;
        }
        // A single request shows the loader tried the API once before falling back to the file
        // copy.
        assertEquals(1, calls);
    }

    /**
     * loadInBackground returns a Future, and get blocks until its value is ready.
     */
    static Object load(AppComponent component) throws Exception {
        return ((Future) component.getAccountProvider().getStatusCounts().loadInBackground()).get();
    }
}
