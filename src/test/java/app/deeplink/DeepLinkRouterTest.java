/*
 * Tests DeepLinkRouter, which turns a URL into an Intent, and IntentDispatchActivity, which
 * receives a VIEW intent, finishes itself and starts the routed screen. screen reduces a resolved
 * intent to its target class name. When the intent has no component it returns the intent's action
 * instead, and it returns null when the router declines the link. The tests cover site paths, the
 * section arrays used for main-screen sections, excluded links, and foreign links handed to the
 * system.
 */
package app.deeplink;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ru.norlavia.android.app.App;
import ru.norlavia.android.app.TestApp;
import ru.norlavia.android.app.ui.activity.AuthActivity;
import ru.norlavia.android.app.ui.activity.BulletinViewActivity;
import ru.norlavia.android.app.ui.activity.DialogViewActivity;
import ru.norlavia.android.app.ui.activity.DirViewActivity;
import ru.norlavia.android.app.ui.activity.IntentDispatchActivity;
import ru.norlavia.android.app.ui.activity.MainActivity;
import ru.norlavia.android.app.ui.activity.PersonalEditActivity;
import ru.norlavia.android.app.ui.activity.UserBaseViewActivity;
import ru.norlavia.android.app.ui.activity.VerifyCaptchaActivity;
import ru.norlavia.android.app.ui.activity.WebViewActivity;
import ru.norlavia.android.app.ui.edit.BulletinTypeActivity;
import ru.norlavia.android.app.ui.edit.BulletinWebAddActivity;
import ru.norlavia.android.app.ui.edit.BulletinWebEditActivity;

@RunWith(RobolectricTestRunner.class)
public class DeepLinkRouterTest {

    /**
     * Hosts are compared against this exact host, which is why a host that only shares its ending
     * must not match.
     */
    private static final String SITE = "https://www.classifieds.example";
    private App app;
    private DeepLinkRouter router;

    @Before
    public void setUp() {
        app = (App) RuntimeEnvironment.getApplication();
        router = app.getComponent().getDeepLinkRouter();
    }

    private String screen(String url) {
        Intent intent = router.resolveIntent(url, "title");
        // null means the router declined the link. An action such as ACTION_VIEW means the link is
        // handed to the system with no explicit screen.
        return intent == null ? null : intent.getComponent() != null ? intent.getComponent().getClassName() : intent.getAction();
    }

    @Test
    public void siteLinksOpenTheScreenThatOwnsThem() {
        Object[][] routes = {
                {"/sign?return=/personal", AuthActivity.class},
                {"/personal/edit", PersonalEditActivity.class},
                {"/verify", VerifyCaptchaActivity.class},
                {"/adding", BulletinTypeActivity.class},
                {"/adding?type=auto", BulletinWebAddActivity.class},
                {"/personal/messaging/view?dialogId=5", DialogViewActivity.class},
                {"/bulletin/123/edit", BulletinWebEditActivity.class},
                {"/1234567", BulletinViewActivity.class},
                {"/user/bob", UserBaseViewActivity.class},
                {"/dir/cars", DirViewActivity.class},
                {"/", MainActivity.class},
        };
        for (Object[] route : routes) {
            // The path is the assertion message, so a failing row names its own route.
            assertEquals(String.valueOf(route[0]), ((Class<?>) route[1]).getName(), screen(SITE + route[0]));
        }
        // The return parameter is a relative path; the router makes it absolute with the site base
        // before placing it in the RETURN extra.
        assertEquals(SITE + "/personal",
                router.resolveIntent(SITE + "/sign?return=/personal", null).getStringExtra("ru.norlavia.android.app.extra.RETURN"));
        // The bulletin id is parsed out of the path into an int extra. A missing extra reads as
        // the default 0, which would fail the comparison with "123".
        assertEquals("123", String.valueOf(router.resolveIntent(SITE + "/bulletin/123/edit", null)
                .getIntExtra("ru.norlavia.android.app.extra.BULLETIN_SID", 0)));
    }

    @Test
    public void sectionLinksOpenMainSectionsAndPurchasesNeedSignIn() {
        // Sections arrive as int arrays: notifications give {4, 1}, and bookmarks give {7} while
        // signed out.
        assertArrayEquals(new int[]{4, 1}, router.resolveIntent(SITE + "/personal/notifications/", null).getIntArrayExtra("section"));
        assertArrayEquals(new int[]{7}, router.resolveIntent(SITE + "/personal/bookmark", null).getIntArrayExtra("section"));

        Map<String, String> cookies = TestApp.server.signIn("demo", "demo123");
        app.getComponent().getAuthSession().setCredentials(cookies.get("boobs"), cookies.get("ring"));
        // The same bookmark link gives {5, 0} once credentials are set, so the route depends on
        // the auth session.
        assertArrayEquals(new int[]{5, 0}, router.resolveIntent(SITE + "/personal/bookmark", null).getIntArrayExtra("section"));
    }

    @Test
    public void excludedUnclaimedAndForeignLinks() {
        // These links yield null: a foreign checkout page, /dl, an .html page, and a dir link
        // carrying the competitor parameter.
        assertNull(screen("https://www.paypal.com/checkout"));
        assertNull(screen(SITE + "/dl"));
        assertNull(screen(SITE + "/some/page.html"));
        assertNull(screen(SITE + "/dir/cars?competitor=1"));
        assertEquals(Intent.ACTION_VIEW, screen("https://other.example/x"));
        assertEquals("a host that only ends like the site's", Intent.ACTION_VIEW, screen("https://notclassifieds.example/1234567"));
        // Non-http schemes such as tel: are handed to the system with ACTION_VIEW.
        assertEquals(Intent.ACTION_VIEW, screen("tel:123"));
    }

    /**
     * Launches the dispatcher with a VIEW intent, requires that it finished itself during create,
     * and returns the intent it started, or null if it started none.
     */
    private Intent dispatch(String link) {
        Activity activity = Robolectric.buildActivity(IntentDispatchActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse(link))).create().get();
        assertTrue(activity.isFinishing());
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void dispatcherRoutesSiteAndAppLinksAndSendsTheRestHome() {
        assertEquals(UserBaseViewActivity.class.getName(), dispatch(SITE + "/user/bob").getComponent().getClassName());

        Intent appLink = dispatch("android-app://ru.norlavia.android.app/https/www.classifieds.example/personal/messaging");
        assertArrayEquals(new int[]{4, 0}, appLink.getIntArrayExtra("section"));

        // A site link that no screen claims opens in WebViewActivity with the full URL as its
        // extra.
        Intent unclaimed = dispatch(SITE + "/some/page.html");
        assertEquals(WebViewActivity.class.getName(), unclaimed.getComponent().getClassName());
        assertEquals(SITE + "/some/page.html", unclaimed.getStringExtra("ru.norlavia.android.app.extra.URL"));

        Intent home = dispatch("https://other.example/x");
        assertArrayEquals(new int[]{0}, home.getIntArrayExtra("section"));
        // Masking the flags checks only that CLEAR_TOP is set and ignores any other flags.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, home.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP);
    }
}
