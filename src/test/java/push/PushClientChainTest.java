/*
 * Drives the component's push client against the loopback API stub and checks its effects through
 * the server's token map and request log. component() clears that log first, so each test counts
 * only the requests it triggers. The first test follows one token through registration, a repeated
 * update, a changed update and unregistration. The second installs a fake package so the component
 * chooses the alternative client. The third checks that confirmations are sent once per id, and
 * that an id is only remembered after it succeeds.
 */
package push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.stream.Collectors;

import app.di.AppComponent;
import app.di.AppComponentImpl;
import ru.norlavia.android.app.App;
import ru.norlavia.android.app.TestApp;
import ru.norlavia.android.app.model.exception.TemporaryUnavailableException;

/**
 * Token registration through the push client chain as AppComponentImpl builds it (RingFilter over FcmPushClient or
 * AlternativePushClient) against the replacement API's push endpoints.
 */
@RunWith(RobolectricTestRunner.class)
public class PushClientChainTest {

    /**
     * Clearing the request log before handing out the App's existing component makes later request
     * counts start from zero for the calling test.
     */
    static AppComponent component() {
        TestApp.server.clearRequests();
        return ((App) RuntimeEnvironment.getApplication()).getComponent();
    }

    @Test
    public void tokenIsRegisteredOnceAndTheNewOneUnregistered() throws Exception {
        AppComponent component = component();
        PushClient push = component.getPushClient();
        // No Play services under Robolectric and no alternative service: the FCM client stays, unavailable
        assertFalse(push.isAvailable());
        assertFalse(push.isInitialized());
        // Giving the token directly skips the unavailable FCM lookup; the client is expected to
        // record "GCM" as services_type and register the token on the server.
        push.initializeWithToken("gcm-1");
        assertEquals("GCM", component.getSettingsPreferences().getString("services_type", null));
        assertTrue(TestApp.server.pushTokens().containsKey("gcm-1"));

        // Repeating the registered token must not reach the server, so only the one push request
        // from initializeWithToken is counted.
        push.updateToken("gcm-1");
        assertEquals(1, TestApp.server.requests().stream().filter(r -> r.path.startsWith("/api/1.0/push/")).count());
        // A different token is expected to be registered anew.
        push.updateToken("gcm-2");
        assertTrue(TestApp.server.pushTokens().containsKey("gcm-2"));
        // unregister is expected to remove the current token, "gcm-2", from the server.
        push.unregister();
        assertFalse(TestApp.server.pushTokens().containsKey("gcm-2"));
    }

    @Test
    public void theAlternativeServiceIsUsedWhenOnlyItIsInstalled() throws Exception {
        // A package with the alternative service's name in the shadow package manager is what
        // makes that service look installed to the component.
        PackageInfo service = new PackageInfo();
        service.packageName = AlternativePushClient.SERVICE_PACKAGE;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(service);
        AppComponentImpl component = (AppComponentImpl) component();
        // createPushHandler is called directly so the test sees the bare client that was chosen,
        // not the chain from getPushClient.
        PushClient push = component.createPushHandler((App) RuntimeEnvironment.getApplication(), null);
        assertTrue(push instanceof AlternativePushClient);
        assertTrue(push.isAvailable());
        push.initialize();
        // initialize() alone leaves the client uninitialized here; initializeWithToken then stores
        // "HMS" and registers the token.
        assertFalse(push.isInitialized());
        push.initializeWithToken("hms-1");
        assertEquals("HMS", component.getSettingsPreferences().getString("services_type", null));
        assertTrue(TestApp.server.pushTokens().containsKey("hms-1"));
    }

    @Test
    public void eachPushIsConfirmedOnceAndFailuresAreNotRemembered() throws Exception {
        PushClient push = component().getPushClient();
        push.initializeWithToken("gcm-3");
        // The stub answers the next confirm request with 503, which the client is expected to
        // throw as TemporaryUnavailableException.
        TestApp.server.failNext("/api/1.0/push/confirm", 503, "{\"message\":\"down\"}");
        try {
            push.confirmReception("core-b1");
            fail();
        } catch (TemporaryUnavailableException expected) {
        }
        // This retry reaches the server because the failed attempt was not remembered; the next
        // call with the same id is expected to send nothing.
        push.confirmReception("core-b1");
        push.confirmReception("core-b1");
        push.confirmReception("core-b2");
        // Only this test's "core-" ids are compared, and each must appear exactly once, in call
        // order.
        assertEquals(List.of("core-b1", "core-b2"), TestApp.server.confirmedPushes().stream()
                .filter(id -> id.startsWith("core-")).collect(Collectors.toList()));
    }
}
