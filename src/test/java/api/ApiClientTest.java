/*
 * Tests ApiService against the ApiServer stub, both taken from the running application. The stub
 * records every request it receives. Each test calls the service and then reads the recorded
 * paths, cookies and headers back through count and last. The stub's failNext queues an error
 * answer for one path, which drives the status-to-exception mapping and the retry limit.
 * TestApp.server is a static field, so the stub outlives a single test, and setUp only empties its
 * request log.
 */
package api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Map;

import apistub.ApiServer;
import app.auth.AuthSession;
import app.di.AppComponent;
import ru.norlavia.android.app.App;
import ru.norlavia.android.app.TestApp;
import ru.norlavia.android.app.model.exception.ConflictException;
import ru.norlavia.android.app.model.exception.ConnectionException;
import ru.norlavia.android.app.model.exception.FatalException;
import ru.norlavia.android.app.model.exception.ForbiddenException;
import ru.norlavia.android.app.model.exception.ModelException;
import ru.norlavia.android.app.model.exception.NotAllowedException;
import ru.norlavia.android.app.model.exception.NotFoundException;
import ru.norlavia.android.app.model.exception.TemporaryUnavailableException;
import ru.norlavia.android.app.model.exception.UnauthorizedException;

@RunWith(RobolectricTestRunner.class)
public class ApiClientTest {

    /**
     * All error-mapping and retry cases go through fetchAppConfig, so failures are queued on this
     * path and counted on it.
     */
    static final String CONFIG = "/api/1.0/mobile-app-config";

    AppComponent component;
    ApiService api;
    ApiServer server;

    @Before
    public void setUp() {
        component = ((App) RuntimeEnvironment.getApplication()).getComponent();
        api = component.getApiService();
        server = TestApp.server;
        // Emptying the log first means count and last see only the requests made by the current
        // test.
        server.clearRequests();
    }

    /**
     * Matches the path exactly; the query string is held apart from the path, so requests that
     * differ only in their query count together.
     */
    int count(String path) {
        int n = 0;
        for (ApiServer.Request r : server.requests()) {
            if (r.path.equals(path)) n++;
        }
        return n;
    }

    /**
     * Keeps overwriting on each match, so the latest request wins; with no match it returns null,
     * and a caller reading a header from it fails with a NullPointerException.
     */
    ApiServer.Request last(String path) {
        ApiServer.Request last = null;
        for (ApiServer.Request r : server.requests()) {
            if (r.path.equals(path)) last = r;
        }
        return last;
    }

    @Test
    public void roundTripsGuestAndSignedInCallsWithTheSessionAsCookies() throws Exception {
        assertTrue(api.fetchAppConfig().has("allowedPaths"));
        assertEquals("ROOT", api.fetchRegions().getString("type"));
        assertEquals(202, api.fetchCityByLocation(47.2, 39.7).getInt("id"));
        // A guest gets a ring cookie from the first answer and sends it back as ring and PHPSESSID.
        String cookie = last("/api/1.0/suggest_city/47.2/39.7").header("Cookie");
        // The backreference \1 makes the ring value equal the PHPSESSID value, and PHPSESSID must
        // be followed by a semicolon.
        assertTrue(cookie, cookie.matches(".*PHPSESSID=(\\w+);.*ring=\\1.*"));
        assertTrue(cookie.contains("androidapp=74"));

        server.clearRequests();
        try {
            api.fetchUserInfo();
            fail();
        } catch (UnauthorizedException expected) {
            // The count of zero shows that fetchUserInfo throws before any request is sent when no
            // credentials are set.
            assertEquals("no request while signed out", 0, count("/api/signeduserinfo"));
        }

        Map<String, String> session = server.signIn("demo", "demo123");
        AuthSession auth = component.getAuthSession();
        // setCredentials takes the stub's "boobs" cookie first and its "ring" cookie second; the
        // "boobs" value then has to come back in the Cookie header of the user-info call.
        auth.setCredentials(session.get("boobs"), session.get("ring"));
        JSONObject user = api.fetchUserInfo();
        assertEquals("demo", user.getJSONObject("data").getString("login"));
        assertTrue(last("/api/signeduserinfo").header("Cookie").contains("boobs=" + session.get("boobs")));
        assertEquals(2, api.fetchUnreadNotifications().getInt("unreadDialogs"));
        assertEquals(4, api.fetchBulletinsCount().getInt("all"));
        assertEquals(2, api.fetchFavoritesCount().getInt("bookmarks"));
        assertTrue(api.fetchDealsCount().has("all"));
    }

    @Test
    public void postsTheAdvertisingIdAsRawJsonAndNeedsStatusOk() throws Exception {
        api.registerAdvertId("id-1");
        assertTrue(server.advertIds().get("id-1").contains("\"bundleId\":\"ClassifiedsAndroidApp\""));
        assertTrue(last("/api/v1.0/register-mobile-app-advert-id").header("Content-Type").startsWith("application/json"));

        // The HTTP code is 200, but a body with status "fail" still raises FatalException, and the
        // body's message becomes the exception message.
        server.failNext("/api/v1.0/register-mobile-app-advert-id", 200, "{\"status\":\"fail\",\"message\":\"bad id\"}");
        try {
            api.registerAdvertId("id-2");
            fail();
        } catch (FatalException e) {
            assertEquals("bad id", e.getMessage());
        }
    }

    @Test
    public void mapsErrorStatusesToTheModelExceptions() throws Exception {
        // Each row pairs an HTTP status with the ModelException subclass it must produce.
        Object[][] cases = {
                {401, UnauthorizedException.class}, {403, ForbiddenException.class}, {404, NotFoundException.class},
                {405, NotAllowedException.class}, {409, ConflictException.class},
                {503, TemporaryUnavailableException.class}};
        for (Object[] c : cases) {
            // The body's message is "m" plus the status, for example "m404", so the test can check
            // that the message is carried over.
            server.failNext(CONFIG, (Integer) c[0], "{\"message\":\"m" + c[0] + "\"}");
            ModelException e = fetchConfigFailure();
            assertEquals(c[1], e.getClass());
            // Every mapped exception must carry the request url in its extras.
            assertNotNull(e.extras.get("url"));
            // The message of a ConflictException is left unchecked, so it does not need to equal
            // the body's text.
            if (!(e instanceof ConflictException)) {
                assertEquals("m" + c[0], e.getMessage());
            }
        }
        // A 403 page from a provider is a connection problem, not a rights error.
        server.failNext(CONFIG, 403, "<html>blocked</html>");
        assertEquals(ConnectionException.class, fetchConfigFailure().getClass());
        // An error can also arrive with status 200: a body with status "error" and this
        // errorMessage maps to ForbiddenException, not to FatalException.
        server.failNext(CONFIG, 200, "{\"status\":\"error\",\"errorMessage\":\"no sufficient rights\"}");
        assertEquals(ForbiddenException.class, fetchConfigFailure().getClass());
    }

    @Test
    public void retriesFatalAnswersUpToThreeTimes() throws Exception {
        // One queued 500 and then a normal answer give two requests in total, so a fatal answer is
        // retried.
        server.failNext(CONFIG, 500, "{}");
        assertTrue(api.fetchAppConfig().has("allowedPaths"));
        assertEquals(2, count(CONFIG));

        server.clearRequests();
        // Three queued fatal answers use up all three attempts, so the third failure reaches the
        // caller and the path is hit exactly three times.
        for (int i = 0; i < 3; i++) {
            server.failNext(CONFIG, 200, "{\"status\":\"error\"}");
        }
        assertEquals(FatalException.class, fetchConfigFailure().getClass());
        assertEquals(3, count(CONFIG));
    }

    /**
     * Returns whatever ModelException fetchAppConfig throws. If the call succeeds, the test fails
     * with an AssertionError, and other exception types propagate unchanged.
     */
    ModelException fetchConfigFailure() {
        try {
            api.fetchAppConfig();
        } catch (ModelException e) {
            return e;
        }
        throw new AssertionError("no exception");
    }
}
