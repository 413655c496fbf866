/*
 * Takes the resolver from the app component and reaches into its regionsCache, a TieredCache with
 * WeakTtlCache in front of StaleAwareFileCache, and into regionsJson, to simulate expiry and
 * restarts. Requests are counted by path prefix on the static stub server, whose log is emptied
 * before each test.
 */
package geo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;

import cache.StaleAwareFileCache;
import cache.TieredCache;
import cache.WeakTtlCache;
import ru.norlavia.android.app.App;
import ru.norlavia.android.app.TestApp;
import ru.norlavia.android.app.model.exception.NotFoundException;
import ru.norlavia.android.app.model.exception.TemporaryUnavailableException;

/**
 * The app's city resolver (as AppComponentImpl builds it) against the replacement API: the region tree, its cache
 * and staleness rules, the city for coordinates and the type-ahead.
 */
@RunWith(RobolectricTestRunner.class)
public class CachedCityResolverTest {

    CachedCityResolver resolver;

    @Before
    public void setUp() {
        resolver = (CachedCityResolver) ((App) RuntimeEnvironment.getApplication()).getComponent().getCityResolver();
        TestApp.server.clearRequests();
    }

    /**
     * Matching by prefix lets "/api/1.0/suggest_city/" count every coordinate pair together.
     */
    static long calls(String pathPrefix) {
        return TestApp.server.requests().stream().filter(r -> r.path.startsWith(pathPrefix)).count();
    }

    @Test
    public void regionTreeIsFetchedOnceAndLooksUpByTypeAndId() throws Exception {
        // The root has two children, and city 101 has federal node 10 as its parent. A lookup with
        // the wrong type returns null, while getGeo throws NotFoundException for an unknown id.
        // All of this costs one request.
        GeoNode<City> root = resolver.getGeo(City.GeoType.ROOT, 0);
        assertTrue(root.isRoot());
        assertEquals(2, root.children.size());
        GeoNode<City> city = resolver.findById(City.GeoType.CITY, 101);
        assertEquals("Harbourton", city.value.name);
        assertSame(resolver.findById(City.GeoType.FEDERAL, 10), city.parent);
        assertNull(resolver.findById(City.GeoType.FEDERAL, 101));
        try {
            resolver.getGeo(City.GeoType.CITY, 999);
            fail();
        } catch (NotFoundException expected) {
        }
        assertEquals(1, calls("/api/regions"));
    }

    @Test
    public void expiredTreeIsRefetchedAndAStaleOneServesWhenTheSiteFails() throws Exception {
        resolver.getGeo(City.GeoType.ROOT, 0);
        TieredCache tiers = (TieredCache) resolver.regionsCache;
        // After expiry, a failing fetch still serves the stale tree and marks the tiers valid
        // again, so the second request is the only extra one.
        expire(tiers);
        TestApp.server.failNext("/api/regions", 503, "{\"message\":\"down\"}");
        assertEquals(202, resolver.findById(City.GeoType.CITY, 202).value.id);
        assertTrue(tiers.isValid());
        assertEquals(2, calls("/api/regions"));

        // On a second expiry with the server answering, the tree is fetched a third time.
        expire(tiers);
        resolver.getGeo(City.GeoType.ROOT, 0);
        assertEquals(3, calls("/api/regions"));
    }

    @Test
    public void afterARestartTheStoredTreeServesOnlyWithinItsLifetime() throws Exception {
        resolver.getGeo(City.GeoType.ROOT, 0);
        TieredCache tiers = (TieredCache) resolver.regionsCache;
        // Clearing the memory tier and regionsJson acts like a restart. The file is still within
        // its lifetime, so no request is made.
        tiers.primary.clear();
        resolver.regionsJson = null;
        assertEquals(101, resolver.findById(City.GeoType.CITY, 101).value.id);
        assertEquals(1, calls("/api/regions"));

        // With the file backdated past its lifetime, the next lookup fetches again.
        tiers.primary.clear();
        ((StaleAwareFileCache) tiers.secondary).file.setLastModified(1000);
        resolver.findById(City.GeoType.CITY, 101);
        assertEquals(2, calls("/api/regions"));
    }

    /**
     * Zeroing expiresAt ends the memory tier's lifetime, and a modification time of 1000 ms after
     * the epoch puts the file well past any lifetime.
     */
    static void expire(TieredCache tiers) {
        ((WeakTtlCache) tiers.primary).expiresAt = 0;
        ((StaleAwareFileCache) tiers.secondary).file.setLastModified(1000);
    }

    @Test
    public void withNothingStoredTheSitesFailureIsThrown() throws Exception {
        // With nothing cached, the fetch's TemporaryUnavailableException reaches the caller.
        TestApp.server.failNext("/api/regions", 503, "{\"message\":\"down\"}");
        try {
            resolver.findByName("Har");
            fail();
        } catch (TemporaryUnavailableException expected) {
        }
    }

    @Test
    public void cityForCoordinatesIsTheSitesSuggestionKeptPerPoint() throws Exception {
        // The second lookup of the same point is served without a request; a new point costs
        // another one, giving two.
        assertEquals(202, resolver.findByLocation(47.2, 39.7).id);
        assertEquals(202, resolver.findByLocation(47.2, 39.7).id);
        assertEquals(101, resolver.findByLocation(59.8, 30.2).id);
        assertEquals(2, calls("/api/1.0/suggest_city/"));
    }

    @Test
    public void typeAheadMatchesTheStartOfACityName() throws Exception {
        // Matching ignores case and anchors at the start of the name. Text that begins no city
        // name, including a single space, gives an empty list.
        assertEquals(202, resolver.findByName("rIver").get(0).id);
        assertEquals(Collections.emptyList(), resolver.findByName("bend"));
        assertEquals(Collections.emptyList(), resolver.findByName("North"));
        assertEquals(Collections.emptyList(), resolver.findByName(" "));
    }
}
