/*
 * Covers the screens around the main one: the region and city picker, the category picker and add
 * form, the plain, bulletin, dialog, directory, user, edit and captcha web screens, and sign-in on
 * the web form. start() builds an activity through a Robolectric controller and keeps the
 * controller in started, which tearDown walks to pause, stop and destroy it before clearing
 * cookies. The helpers read a screen's last loaded URL, fire menu items without a real menu, build
 * a menu to read item visibility and fetch the picker's current list. Results are read from shadow
 * result intents, started intents, toasts, the clipboard and stored preferences.
 */
package ru.norlavia.android.app.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.norlavia.android.app.TestSupport.lastStarted;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.MenuItem;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.ListView;

import androidx.fragment.app.ListFragment;

import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import app.norlavia.RateAppDialog;
import geo.City;
import loader.GeoLoader;
import ru.norlavia.android.app.App;
import ru.norlavia.android.app.R;
import ru.norlavia.android.app.TestApp;
import ru.norlavia.android.app.TestSupport;
import ru.norlavia.android.app.ui.edit.BulletinTypeActivity;
import ru.norlavia.android.app.ui.edit.BulletinWebAddActivity;
import ru.norlavia.android.app.ui.edit.BulletinWebEditActivity;

/** The city picker, the category picker, the web screens and sign-in on the web form (issues 5-8). */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    static final String SITE = "https://www.classifieds.example";
    App app;

    @Before
    public void setUp() {
        app = (App) RuntimeEnvironment.getApplication();
    }

    static void waitFor(BooleanSupplier done) {
        TestSupport.waitFor(60, done);
    }

    /** Destroyed after each test, so no loader of theirs answers a later test's broadcasts. */
    final java.util.List<org.robolectric.android.controller.ActivityController<?>> started = new java.util.ArrayList<>();

    @After
    public void tearDown() {
        // Lifecycle order pause, stop, destroy; cookies are cleared too, since the sign-in test
        // sets session cookies that a later test must not see.
        for (org.robolectric.android.controller.ActivityController<?> c : started) c.pause().stop().destroy();
        CookieManager.getInstance().removeAllCookies(null);
    }

    <T extends Activity> T start(Class<T> type, Intent intent) {
        // setup() takes the activity through create, start, resume and visible before the checks
        // run.
        org.robolectric.android.controller.ActivityController<T> c = Robolectric.buildActivity(type, intent).setup();
        started.add(c);
        T activity = c.get();
        waitFor(() -> true);
        return activity;
    }

    static String loadedUrl(Activity a) {
        WebView web = a.findViewById(R.id.web_view);
        // Screens with no web_view give null instead of throwing.
        return web != null ? shadowOf(web).getLastLoadedUrl() : null;
    }

    static void click(Activity a, int itemId) {
        // An item carrying only the id goes straight to onOptionsItemSelected.
        a.onOptionsItemSelected(new RoboMenuItem(itemId));
    }

    static RoboMenu menu(Activity a) {
        RoboMenu menu = new RoboMenu(a);
        // Create then prepare, so items shown or hidden in onPrepareOptionsMenu read correctly; a
        // fresh menu per call reflects the screen's current state.
        a.onCreateOptionsMenu(menu);
        a.onPrepareOptionsMenu(menu);
        return menu;
    }

    static ListView list(GeoActivity a) {
        // Looked up anew on every call, as the test below calls it again after each pick rather
        // than keeping the first ListView.
        return ((ListFragment) a.getSupportFragmentManager().findFragmentById(R.id.geo_fragment)).getListView();
    }

    @Test
    public void geoPickerWalksTheRegionTreeAndReturnsTheCity() {
        GeoActivity a = start(GeoActivity.class, GeoActivity.newIntent(app, 0, City.GeoType.ROOT, true));
        ListView list = list(a);
        waitFor(() -> list.getCount() > 2);
        // the root as a whole, the header, then the regions
        assertEquals(City.GeoType.ROOT, ((geo.GeoNode<?>) list.getItemAtPosition(0)).value.type);
        // Position 1 is the header row and holds no item.
        assertNull(list.getItemAtPosition(1));
        // Position 2, the first region, opens its cities under the title North Region.
        list.performItemClick(null, 2, 0);
        waitFor(() -> "North Region".contentEquals(a.getTitle()));
        ListView cities = list(a);
        waitFor(() -> cities.getCount() > 0);
        int frostvale = -1;
        // Finds Frostvale by name, skipping null header rows; if it is missing the click goes to
        // position -1.
        for (int i = 0; i < cities.getCount(); i++) {
            geo.GeoNode<?> node = (geo.GeoNode<?>) cities.getItemAtPosition(i);
            if (node != null && "Frostvale".equals(node.value.name)) frostvale = i;
        }
        cities.performItemClick(null, frostvale, 0);
        waitFor(() -> "Frostvale".contentEquals(a.getTitle()));
        // Position 0 on the city's level is the city itself; picking it finishes with id 103 of
        // type CITY and puts 103 first in geo history.
        list(a).performItemClick(null, 0, 0);

        assertTrue(a.isFinishing());
        Intent result = shadowOf(a).getResultIntent();
        assertEquals(103, result.getIntExtra("ru.norlavia.android.app.extra.GEO_ID", 0));
        assertEquals(City.GeoType.CITY, result.getSerializableExtra("ru.norlavia.android.app.extra.GEO_TYPE"));
        assertEquals(103, app.getComponent().getSearchHistoryFactory().getCurrent().getGeoHistory()[0]);
    }

    @Test
    public void geoSearchPicksTheOnlyMatchOnSubmitAndSaysWhenNothingMatches() {
        GeoActivity a = start(GeoActivity.class, GeoActivity.newIntent(app, 0, City.GeoType.ROOT, true));
        // Loader 7 runs a geo query; the boolean separates a submit from typing, as the three
        // cases show: no match on submit gives a toast, one match while typing only fills the
        // list, one match on submit picks it.
        a.getLoaders().restartLoader(7, GeoLoader.query("zzz", true), a.loaderCallbacks);
        waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals(app.getString(R.string.geo_noresults), ShadowToast.getTextOfLatestToast());
        assertFalse(a.isFinishing());

        a.getLoaders().restartLoader(7, GeoLoader.query("fro", false), a.loaderCallbacks);
        waitFor(() -> a.adapter.getCount() == 1);
        assertFalse("typing only suggests", a.isFinishing());
        a.getLoaders().restartLoader(7, GeoLoader.query("frost", true), a.loaderCallbacks);
        waitFor(a::isFinishing);
        assertEquals(103, shadowOf(a).getResultIntent().getIntExtra("ru.norlavia.android.app.extra.GEO_ID", 0));
    }

    @Test
    public void categoryPickerOpensTheAddFormForTheCategory() {
        BulletinTypeActivity a = start(BulletinTypeActivity.class, BulletinTypeActivity.createIntent(app));
        ListView list = a.findViewById(android.R.id.list);
        assertEquals("Товары", ((android.widget.TextView) list.getChildAt(0).findViewById(R.id.category_title)).getText().toString());
        // Row 1 opens the add form for type=realty, and its name becomes the form's subtitle.
        list.performItemClick(list.getChildAt(1), 1, 1);
        Intent add = lastStarted(a);
        assertEquals(BulletinWebAddActivity.class.getName(), add.getComponent().getClassName());
        assertEquals(SITE + "/adding?type=realty", add.getStringExtra("ru.norlavia.android.app.extra.URL"));

        BulletinWebAddActivity form = start(BulletinWebAddActivity.class, add);
        assertEquals(SITE + "/adding?type=realty", loadedUrl(form));
        assertEquals("Недвижимость", ((androidx.appcompat.widget.Toolbar) form.findViewById(R.id.toolbar)).getSubtitle().toString());
        // uploads need no storage permission from Android 10 on (PermissionUtils.STORAGE_PERMISSIONS is empty)
        assertTrue(form.permissionHandler.hasPermissions());
        assertTrue("the form's own links stay", form.shouldOverrideUrl(null, SITE + "/adding?type=realty&step=2"));
        assertTrue("the city link is handled in the app", form.shouldOverrideUrl(null, SITE + "/set/city/101"));
        // The city is stored asynchronously, so the wait comes before the check.
        waitFor(() -> app.getComponent().getAppPrefs().getSelectedGeo() == 101);
        assertEquals(101, app.getComponent().getAppPrefs().getSelectedGeo());
    }

    @Test
    public void webScreenLoadsThePageAndCopiesItsLink() {
        WebViewActivity a = start(WebViewActivity.class,
                WebViewActivity.createWebIntent(app, "/help/oferta_app", SITE + "/"));
        assertEquals(SITE + "/help/oferta_app", loadedUrl(a));
        // The referer is the second argument given to createWebIntent.
        assertEquals(SITE + "/", a.getReferer());
        click(a, R.id.menu_toolbar_copy_link);
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        // Copy link puts the loaded URL, not the referer, on the clipboard and shows a toast.
        assertEquals(SITE + "/help/oferta_app", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals(app.getString(R.string.common_url_copied), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void bulletinBookmarkFollowsThePageAndAsksForARatingOnce() {
        String url = SITE + "/auto/car-98765.html";
        BulletinViewActivity a = start(BulletinViewActivity.class, BulletinViewActivity.createIntent(app, "98765", url, null));
        assertEquals(url, loadedUrl(a));
        assertFalse("state unknown: both hidden", menu(a).findItem(R.id.add_bookmark).isVisible()
                || menu(a).findItem(R.id.remove_bookmark).isVisible());
        // onJsResult with the page's bookmark URL shows Add; the added marker then swaps it for
        // Remove.
        a.onJsResult(SITE + "/bookmark/98765", "");
        assertTrue(menu(a).findItem(R.id.add_bookmark).isVisible());
        a.onJsResult("web-view:bookmark:added", "");
        assertTrue(menu(a).findItem(R.id.remove_bookmark).isVisible());

        click(a, R.id.add_bookmark);
        waitFor(() -> true);
        // Bookmarking also shows the rate dialog once and records that it was shown.
        assertNotNull(a.getSupportFragmentManager().findFragmentByTag(RateAppDialog.TAG));
        assertTrue(app.getComponent().getAppPrefs().wasRateAppShown());
        // another bulletin's link opens its own screen; this one's stays
        assertTrue(a.shouldOverrideUrl(null, url));
        assertTrue("the page's verify link stays", a.shouldOverrideUrl(null, SITE + "/verify?code=1"));
        assertFalse(a.shouldOverrideUrl(null, SITE + "/auto/car-11111.html"));
        // A link to another bulletin returns false and starts a new BulletinViewActivity for it.
        assertEquals(BulletinViewActivity.class.getName(), lastStarted(a).getComponent().getClassName());
    }

    @Test
    public void dialogTitleLinkComesFromThePageMetaTag() {
        DialogViewActivity a = start(DialogViewActivity.class,
                DialogViewActivity.createIntent(app, SITE + "/personal/messaging/view?dialogId=5", null));
        assertFalse(menu(a).findItem(R.id.open_title_link).isVisible());
        // The second argument names the meta tag: one sets the title, the other the link behind
        // it.
        a.onJsResult("Alice", "mapp:title");
        a.onJsResult(SITE + "/auto/car-98765.html", "mapp:title-link");
        assertEquals("Alice", a.getTitle().toString());
        RoboMenu menu = menu(a);
        assertTrue(menu.findItem(R.id.open_title_link).isVisible());
        a.onOptionsItemSelected(menu.findItem(R.id.open_title_link));
        assertEquals(BulletinViewActivity.class.getName(), lastStarted(a).getComponent().getClassName());
    }

    @Test
    public void dirScreenChangesTheCityThroughThePicker() {
        DirViewActivity a = start(DirViewActivity.class, DirViewActivity.createWebIntent(app, SITE + "/auto/?query=red+bike", null));
        assertEquals(SITE + "/auto/?query=red+bike", loadedUrl(a));
        // extractQuery reads the query parameter, decoding + as a space and ignoring page, or
        // takes the segment after /+/ in the path form.
        assertEquals("red bike", DirViewActivity.extractQuery(SITE + "/auto/?query=red+bike&page=2"));
        assertEquals("car", DirViewActivity.extractQuery(SITE + "/auto/+/car/"));
        click(a, R.id.action_geo);
        Intent picker = null;
        // Drains the for-result intents and keeps the last one with a component, skipping any that
        // have none.
        for (org.robolectric.shadows.ShadowActivity.IntentForResult next;
             (next = shadowOf(a).getNextStartedActivityForResult()) != null; ) {
            if (next.intent.getComponent() != null) picker = next.intent;
        }
        assertEquals(GeoActivity.class.getName(), picker.getComponent().getClassName());

        Intent data = new Intent().putExtra("ru.norlavia.android.app.extra.GEO_ID", 202)
                .putExtra("ru.norlavia.android.app.extra.GEO_TYPE", City.GeoType.CITY);
        // receiveResult delivers the result to onActivityResult under the request code the picker
        // was started with.
        shadowOf(a).receiveResult(picker, Activity.RESULT_OK, data);
        assertEquals(202, app.getComponent().getAppPrefs().getSelectedGeo());
        assertFalse("the screen stays and reloads", a.isFinishing());
    }

    @Test
    public void userPageSharesItsLinkAndOtherScreensKeepOnlyTheirOwnLinks() {
        UserBaseViewActivity a = start(UserBaseViewActivity.class,
                UserBaseViewActivity.createWebIntent(app, SITE + "/user/alice", null));
        // Links under the user's own page stay in the screen.
        assertTrue(a.shouldOverrideUrl(null, SITE + "/user/alice/items"));
        click(a, R.id.menu_add_bookmark);
        // The user screen's bookmark item opens a share chooser.
        assertEquals(Intent.ACTION_CHOOSER, lastStarted(a).getAction());

        BulletinWebEditActivity edit = start(BulletinWebEditActivity.class, BulletinWebEditActivity.createIntent(app, 42, null));
        // The edit page URL is built from the bulletin id 42.
        assertEquals(SITE + "/bulletin/42/edit", loadedUrl(edit));
        assertTrue(edit.shouldOverrideUrl(null, SITE + "/bulletin/42/edit"));

        VerifyCaptchaActivity captcha = start(VerifyCaptchaActivity.class,
                VerifyCaptchaActivity.createWebIntent(app, SITE + "/verify?next=/personal", null));
        captcha.shouldOverrideUrl(null, SITE + "/personal");
        assertTrue("leaving /verify closes it", captcha.isFinishing());
    }

    @Test
    public void signInOnTheWebFormStoresTheSessionAndReturns() {
        AuthActivity a = start(AuthActivity.class,
                AuthActivity.createIntentWithReturn(app, null, null, SITE + "/sign?return=/personal/edit"));
        assertTrue(loadedUrl(a).startsWith(SITE + "/sign"));
        // the page signs in: the site sets the session cookies
        Map<String, String> cookies = TestApp.server.signIn("demo", "demo123");
        // The cookies are set on SITE under the names the sign-in response uses, as the page
        // itself would leave them.
        CookieManager.getInstance().setCookie(SITE, "boobs=" + cookies.get("boobs"));
        CookieManager.getInstance().setCookie(SITE, "ring=" + cookies.get("ring"));

        // Navigating to /personal makes the screen read those cookies; it finishes authorized as
        // user 501 and returns the return path as a full SITE URL.
        a.shouldOverrideUrl(null, SITE + "/personal");
        waitFor(a::isFinishing);
        assertTrue(app.getComponent().getAuthSession().isAuthorized());
        assertEquals(501, app.getComponent().getAuthSession().getUserId());
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        assertEquals(SITE + "/personal/edit", shadowOf(a).getResultIntent().getStringExtra("ru.norlavia.android.app.extra.URL"));
    }

    @Test
    public void signInWithoutSessionCookiesOrGoogleAccountIsCancelled() {
        // No session cookies, so reaching /personal ends the sign-in as cancelled with the
        // auth_incomplete toast.
        CookieManager.getInstance().removeAllCookies(null);
        AuthActivity a = start(AuthActivity.class, AuthActivity.createIntent(app, null));
        a.shouldOverrideUrl(null, SITE + "/personal");
        assertTrue(a.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(a).getResultCode());
        assertEquals(app.getString(R.string.auth_incomplete), ShadowToast.getTextOfLatestToast());
        assertFalse(app.getComponent().getAuthSession().isAuthorized());

        AuthActivity google = start(AuthActivity.class, AuthActivity.createIntent(app, null));
        // A cancelled result for request code 1 also finishes the screen with RESULT_CANCELED.
        google.onActivityResult(1, Activity.RESULT_CANCELED, null);
        assertTrue(google.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(google).getResultCode());
    }
}
