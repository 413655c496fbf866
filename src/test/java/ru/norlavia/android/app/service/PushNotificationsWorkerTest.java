/*
 * Checks push-token registration through PushNotificationsWorker by reading the fake server's
 * recorded push paths and token map, and WorkManager's record of the worker's runs. pushCalls()
 * turns the log into bare method names in order, pushes() counts one of them and failedWorks()
 * counts FAILED work tagged with the worker's class name. The tests run on HmsDevice except the
 * last, which switches back to plain TestApp so no push service is installed.
 */
package ru.norlavia.android.app.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.os.Looper;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import app.auth.AuthSession;
import push.AlternativePushClient;
import ru.norlavia.android.app.App;
import ru.norlavia.android.app.TestApp;

/**
 * Token registration through PushNotificationsWorker and the component's push client chain. Play services are not
 * available under Robolectric, so the device here has the alternative push service installed before the App builds
 * its component (RingFilter over AlternativePushClient).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = PushNotificationsWorkerTest.HmsDevice.class)
public class PushNotificationsWorkerTest {

    public static class HmsDevice extends TestApp {
        @Override
        public void onCreate() {
            // Only the package name is set; the shadow package manager lists the package from then
            // on.
            PackageInfo service = new PackageInfo();
            service.packageName = AlternativePushClient.SERVICE_PACKAGE;
            shadowOf(getPackageManager()).installPackage(service);
            super.onCreate();
        }
    }

    private App app;

    @Before
    public void setUp() {
        app = (App) RuntimeEnvironment.getApplication();
        // Resets the fake server so the counts in a test start from its own calls.
        TestApp.server.reset();
    }

    private static List<String> pushCalls() {
        // Keeps request order and strips the prefix, so a call to /api/1.0/push/register reads as
        // "register".
        return TestApp.server.requests().stream().filter(r -> r.path.startsWith("/api/1.0/push/"))
                .map(r -> r.path.substring("/api/1.0/push/".length())).collect(Collectors.toList());
    }

    private static long pushes(String method) {
        // An exact match, so "unregister" is not counted as "register".
        return pushCalls().stream().filter(method::equals).count();
    }

    private long failedWorks() throws Exception {
        // get() blocks on the future of work infos for the tag.
        return WorkManager.getInstance(app).getWorkInfosByTag(PushNotificationsWorker.class.getName()).get().stream()
                .filter(w -> w.getState() == WorkInfo.State.FAILED).count();
    }

    @Test
    public void theServicesNewTokenIsRegisteredAndReRegisteredOnInitialize() throws Exception {
        // Until the service hands over a token the client waits: INITIALIZE and REGISTER send nothing.
        PushNotificationsWorker.enqueueInitialize(app);
        PushNotificationsWorker.enqueueRegister(app);
        assertEquals(0, pushes("register"));

        // Delivers a token by calling onNewToken on a service built by Robolectric; the test
        // expects the service type saved as "HMS" and the token registered to an owner starting
        // with "ring:".
        Robolectric.buildService(HmsPushNotificationsService.class).create().get().onNewToken("hms-1");
        assertEquals("HMS", app.getComponent().getSettingsPreferences().getString("services_type", null));
        assertTrue(TestApp.server.pushTokens().get("hms-1").startsWith("ring:"));
        PushNotificationsWorker.enqueueInitialize(app);
        // Two registers: one from the new token, one from this second INITIALIZE.
        assertEquals(2, pushes("register"));

        // The saved service is HMS: a token from FCM is ignored.
        Robolectric.buildService(GcmPushNotificationsService.class).create().get().onNewToken("gcm-1");
        assertEquals(2, pushes("register"));
        // Neither the ignored token nor anything before it left a failed work.
        assertEquals(0, failedWorks());
    }

    @Test
    public void signInAndSignOutMoveTheTokenToTheUserAndBack() {
        PushNotificationsWorker.enqueueTokenUpdate(app, "hms-2");
        Map<String, String> cookies = TestApp.server.signIn("demo", "demo123");
        AuthSession session = app.getComponent().getAuthSession();
        // The session is built from the two cookies the sign-in response carries.
        session.setCredentials(cookies.get("boobs"), cookies.get("ring"));
        // The token moves to "user:demo" only after the main looper runs its queued tasks.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("user:demo", TestApp.server.pushTokens().get("hms-2"));

        session.clear();
        shadowOf(Looper.getMainLooper()).idle();
        // Unregister (with the guest's session now) goes before the new register.
        List<String> calls = pushCalls();
        // Only the last two calls are checked, since the sign-in also registered.
        assertEquals(List.of("unregister", "register"), calls.subList(calls.size() - 2, calls.size()));
        assertTrue(TestApp.server.pushTokens().get("hms-2").startsWith("ring:"));
    }

    @Test
    public void unregisterNeedsATokenAndAnUnknownActionFails() throws Exception {
        // With no token yet, UNREGISTER sends nothing.
        PushNotificationsWorker.enqueueWork(app, PushNotificationsWorker.class,
                PushNotificationsWorker.actionBuilder("UNREGISTER").build());
        assertEquals(0, pushes("unregister"));
        PushNotificationsWorker.enqueueTokenUpdate(app, "hms-3");
        PushNotificationsWorker.enqueueWork(app, PushNotificationsWorker.class,
                PushNotificationsWorker.actionBuilder("UNREGISTER").build());
        // Once a token is set the same action goes through and the server no longer holds it.
        assertFalse(TestApp.server.pushTokens().containsKey("hms-3"));

        PushNotificationsWorker.enqueueWork(app, PushNotificationsWorker.class,
                PushNotificationsWorker.actionBuilder("BOGUS").build());
        // An unknown action name leaves the work FAILED.
        assertEquals(1, failedWorks());
    }

    @Test
    @Config(application = TestApp.class)
    public void withoutAnAvailablePushServiceEveryActionIsSkipped() throws Exception {
        PushNotificationsWorker.enqueueTokenUpdate(app, "gcm-2");
        PushNotificationsWorker.enqueueWork(app, PushNotificationsWorker.class,
                PushNotificationsWorker.actionBuilder("BOGUS").build());
        assertTrue(TestApp.server.pushTokens().isEmpty());
        assertEquals(0, failedWorks());
    }
}
