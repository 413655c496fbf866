/*
 * Drives NotificationHandler directly through handlePush with a Bundle of string values, and also
 * through the FCM and HMS messaging services. The posted notifications are then read from
 * Robolectric's NotificationManager shadow. The tests find notifications by fixed ids: 1 for
 * messages, 2 for grouped events and 4 for promos and the default type. They also cover the logout
 * broadcast, the launcher badge broadcast, token sync with the stub server, and, on SDK 25, the
 * sound, vibration, light and quiet-hour settings.
 */
package app.notifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.firebase.messaging.RemoteMessage;

import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.util.ReflectionHelpers;

import app.norlavia.SiteUrls;
import ru.norlavia.android.app.App;
import ru.norlavia.android.app.TestApp;
import ru.norlavia.android.app.service.GcmPushNotificationsService;
import ru.norlavia.android.app.service.HmsPushNotificationsService;
import ru.norlavia.android.app.ui.activity.MainActivity;
import ru.norlavia.android.app.ui.activity.WebViewActivity;

@RunWith(RobolectricTestRunner.class)
public class NotificationHandlerTest {

    private App app;
    private NotificationManager notifications;
    private NotificationHandler handler;

    @Before
    public void setUp() {
        app = (App) RuntimeEnvironment.getApplication();
        notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        handler = app.getComponent().getNotificationHandler();
    }

    /**
     * Pairs the arguments as key then value. Every value is stored as a string, matching how
     * counts arrive in a push. An odd number of arguments throws ArrayIndexOutOfBoundsException on
     * the last key.
     */
    private static Bundle push(String... keysAndValues) {
        Bundle bundle = new Bundle();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            bundle.putString(keysAndValues[i], keysAndValues[i + 1]);
        }
        return bundle;
    }

    /**
     * String.valueOf turns a missing title into the text "null" instead of throwing.
     */
    private static String title(Notification n) {
        return String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE));
    }

    /**
     * The intent saved in the contentIntent is the one a tap would start.
     */
    private static Intent tap(Notification n) {
        return shadowOf(n.contentIntent).getSavedIntent();
    }

    @Test
    public void fcmMessageShowsNotificationThatOpensTheDialog() {
        RemoteMessage message = new RemoteMessage.Builder("sender@fcm.googleapis.com")
                .addData("type", "message").addData("title", "Hi").addData("text", "there")
                .addData("dialog_id", "7").addData("badgeUnreadMessages", "1").build();
        // With badgeUnreadMessages "1", the message keeps the single layout, and a tap opens the
        // dialog's messaging URL in WebViewActivity.
        Robolectric.buildService(GcmPushNotificationsService.class).create().get().onMessageReceived(message);

        Notification n = shadowOf(notifications).getNotification(1);
        assertEquals("Hi", title(n));
        assertEquals("messages", n.getGroup());
        assertEquals("default_channel_id", n.getChannelId());
        assertEquals(WebViewActivity.class.getName(), tap(n).getComponent().getClassName());
        assertEquals(SiteUrls.messagingUrl("7"), tap(n).getStringExtra("ru.norlavia.android.app.extra.URL"));
    }

    @Test
    public void fcmMessageIsDroppedWhenAnotherPushServiceIsSaved() {
        // commit writes synchronously, so the saved HMS choice is in place before the FCM message
        // arrives and is dropped.
        app.getComponent().getSettingsPreferences().edit().putString("services_type", "HMS").commit();
        RemoteMessage message = new RemoteMessage.Builder("sender").addData("type", "promo").addData("title", "x").build();
        Robolectric.buildService(GcmPushNotificationsService.class).create().get().onMessageReceived(message);
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
    }

    @Test
    public void hmsMessageReachesTheSameHandler() {
        Robolectric.buildService(HmsPushNotificationsService.class).create().get()
                .onMessageReceived(new com.huawei.hms.push.RemoteMessage("hms", Map.of("type", "promo", "title", "Sale")));
        // The HMS promo lands on id 4, and its title is shown as the notification text.
        Notification n = shadowOf(notifications).getNotification(4);
        assertEquals("Sale", String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)));
        // Without a url the promo opens home.
        assertEquals(MainActivity.class.getName(), tap(n).getComponent().getClassName());
    }

    @Test
    public void countsArriveAsTextAndAnExplicitZeroCancels() {
        // badgeUnreadEvents "3" sets number to 3 and puts the count in the title. Of the two
        // actions, only the one with a link survives.
        handler.handlePush(push("type", "event", "title", "Ev", "badgeUnreadEvents", "3",
                "actions", "[{\"title\":\"Open\",\"link\":\"https://www.classifieds.example/x\"}, {\"title\":\"bad\"}]"), "f");
        Notification grouped = shadowOf(notifications).getNotification(2);
        assertEquals(3, grouped.number);
        assertTrue(title(grouped).contains("3"));
        // The valid action stays; the one without a link stops the loop.
        assertEquals(1, grouped.actions.length);

        // Text that is no number counts as absent: a signed-out user has 0 unread, so the single layout shows.
        handler.handlePush(push("type", "message", "title", "M", "text", "t", "badgeUnreadMessages", "abc",
                "badgeUnreadEvents", "0"), "f");
        // The explicit "0" for events cancels the grouped notification 2, and "abc" for messages
        // is read as absent.
        assertNull(shadowOf(notifications).getNotification(2));
        assertEquals("M", title(shadowOf(notifications).getNotification(1)));
    }

    @Test
    public void signedInMessageWithoutCounterGroupsByTheServerCount() {
        // Signed in and with no counter in the push, the handler takes the unread count from the
        // server. That count is above 1, so the message is grouped and a tap opens MainActivity.
        Map<String, String> cookies = TestApp.server.signIn("demo", "demo123");
        app.getComponent().getAuthSession().setCredentials(cookies.get("boobs"), cookies.get("ring"));
        app.getComponent().getAuthSession().setUserLogin("demo");

        handler.handlePush(push("type", "message", "title", "Hi", "text", "there"), "f");
        Notification n = shadowOf(notifications).getNotification(1);
        int unreadDialogs = n.number;
        assertTrue(unreadDialogs > 1);
        assertTrue(title(n).contains(String.valueOf(unreadDialogs)));
        // A grouped message opens the messages tab.
        assertEquals(MainActivity.class.getName(), tap(n).getComponent().getClassName());
    }

    @Test
    public void defaultTypeNeedsTitleTextAndUrl() {
        // An unknown type without a url posts nothing, while a push with no type but with title,
        // text and url posts on id 4.
        handler.handlePush(push("type", "unknown-kind", "title", "T", "text", "x"), "f");
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
        handler.handlePush(push("title", "T", "text", "x", "url", "https://www.classifieds.example/a"), "f");
        Notification n = shadowOf(notifications).getNotification(4);
        assertNotNull(n);
        assertEquals("https://www.classifieds.example/a", tap(n).getStringExtra("ru.norlavia.android.app.extra.URL"));
    }

    @Test
    public void syncPushUpdatesTheRegisteredToken() throws Exception {
        push.PushClient client = app.getComponent().getPushClient();
        // A sync push carrying a new token replaces the client's token and registers it with the
        // stub server.
        client.initializeWithToken("tok-1");
        handler.handlePush(push("type", "sync", "token", "tok-2"), "f");
        assertEquals("tok-2", client.getToken());
        assertTrue(TestApp.server.pushTokens().containsKey("tok-2"));
        // The replacement server outlives the test: leave no token registered for the other tests.
        client.unregister();
    }

    @Test
    public void logoutCancelsTheCountedNotifications() {
        handler.handlePush(push("type", "message", "title", "Hi", "text", "t", "badgeUnreadMessages", "1"), "f");
        handler.handlePush(push("type", "promo", "title", "P"), "f");
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("ru.norlavia.android.app.broadcast.AUTH_LOGGED_OUT"));
        // LocalBroadcastManager delivers through the main looper, so the looper must run idle
        // before the cancellation can be observed.
        shadowOf(Looper.getMainLooper()).idle();
        // Logout cancels the message notification on id 1 but keeps the promo on id 4.
        assertNull(shadowOf(notifications).getNotification(1));
        assertNotNull(shadowOf(notifications).getNotification(4));
    }

    @Test
    public void theBadgeCountAndItsClearingReachTheLauncher() {
        // A launcher that takes the default badge broadcast, as ShortcutBadger's DefaultBadger sends it.
        ComponentName launcher = new ComponentName("com.example.launcher", "com.example.launcher.BadgeReceiver");
        // The badge broadcast is sent only to a receiver that accepts it, so a fake launcher
        // receiver is registered first.
        ShadowPackageManager packages = shadowOf(app.getPackageManager());
        packages.addReceiverIfNotPresent(launcher);
        packages.addIntentFilterForReceiver(launcher, new IntentFilter("android.intent.action.BADGE_COUNT_UPDATE"));

        handler.handlePush(push("type", "promo", "title", "P", "badge", "5"), "f");
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("ru.norlavia.android.app.broadcast.AUTH_LOGGED_OUT"));
        shadowOf(Looper.getMainLooper()).idle();
        // The first badge broadcast carries 5 and the app's package name and is addressed to the
        // launcher's package; the last one, sent after logout, carries 0.
        List<Intent> sent = shadowOf(app).getBroadcastIntents().stream()
                .filter(i -> "android.intent.action.BADGE_COUNT_UPDATE".equals(i.getAction())).collect(Collectors.toList());
        assertEquals(5, sent.get(0).getIntExtra("badge_count", -1));
        assertEquals(0, sent.get(sent.size() - 1).getIntExtra("badge_count", -1));
        assertEquals(app.getPackageName(), sent.get(0).getStringExtra("badge_count_package_name"));
        assertEquals("com.example.launcher", sent.get(0).getPackage());
    }

    /** Posts a promo with the default time zone set so that the wall clock the handler reads shows hour:00. */
    private int defaultsAt(int hour) {
        // Minutes since UTC midnight, from 0 to 1439.
        int utcMinutes = (int) (System.currentTimeMillis() / 60000 % 1440);
        // Chooses an offset in [-720, 720) so that local time reads hour:00. Example: at UTC 10:30
        // (630 minutes) with hour 23, (1380 - 630 + 720) mod 1440 - 720 = -690, and 630 - 690 =
        // -60 wraps to 1380, which is 23:00.
        int offset = Math.floorMod(hour * 60 - utcMinutes + 720, 1440) - 720;
        // Formats the offset as a zone id, for example -690 becomes "GMT-11:30".
        TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%s%02d:%02d",
                offset < 0 ? "-" : "+", Math.abs(offset) / 60, Math.abs(offset) % 60)));
        handler.handlePush(push("type", "promo", "title", "P"), "f");
        // Mask 7 keeps DEFAULT_SOUND (1), DEFAULT_VIBRATE (2) and DEFAULT_LIGHTS (4).
        return shadowOf(notifications).getNotification(4).defaults & 7;
    }

    @Test
    public void soundVibrationLightsAndQuietHoursAcrossMidnightFollowAppPref() {
        // From API 26 the channel governs sound and lights and the handler keeps all defaults: the settings apply below.
        int sdk = Build.VERSION.SDK_INT;
        // SDK_INT is forced to 25 by reflection; the finally block restores it and the default
        // time zone, since both are global.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 25);
        TimeZone zone = TimeZone.getDefault();
        SharedPreferences prefs = app.getSharedPreferences("app_pref", Context.MODE_PRIVATE);
        try {
            // Quiet hours 22:00-08:00 as seconds since midnight; vibration off.
            prefs.edit().putLong("notification_silence_time_after", 22 * 3600)
                    .putLong("notification_silence_time_before", 8 * 3600)
                    .putBoolean("notification_without_vibration", true).commit();
            // Quiet hours are stored as seconds, so 22 * 3600 = 79200 and 8 * 3600 = 28800. At
            // 12:00 only vibration is off, giving 1 | 4 = 5; at 23:00 and at 07:00 the window
            // spans midnight and everything is off.
            assertEquals(Notification.DEFAULT_SOUND | Notification.DEFAULT_LIGHTS, defaultsAt(12));
            assertEquals(0, defaultsAt(23));
            assertEquals(0, defaultsAt(7));

            prefs.edit().putBoolean("notification_silence_enabled", false).putBoolean("notification_without_vibration", false)
                    .putBoolean("notification_without_sound", true).putBoolean("notification_without_lights", true).commit();
            // With quiet hours disabled and sound and lights switched off, 23:00 now keeps only
            // vibration.
            assertEquals(Notification.DEFAULT_VIBRATE, defaultsAt(23));
        } finally {
            TimeZone.setDefault(zone);
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }
}
