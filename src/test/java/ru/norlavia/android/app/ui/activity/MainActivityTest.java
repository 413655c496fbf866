/*
 * Exercises MainActivity as opened from the launcher, using TestSupport to launch it, sign in,
 * settle pending work and read started intents. setUp grants the manifest permissions, and
 * loadedUrl() reads the page a section's WebView was last asked to load. Most tests launch, act
 * through public activity methods or onActivityResult, then check the title, the current fragment,
 * stored preferences or the intents the activity started.
 */
package ru.norlavia.android.app.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.norlavia.android.app.TestSupport.find;
import static ru.norlavia.android.app.TestSupport.launch;
import static ru.norlavia.android.app.TestSupport.settle;
import static ru.norlavia.android.app.TestSupport.signIn;
import static ru.norlavia.android.app.TestSupport.started;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import app.fragments.EmbeddedWebBannerFragment;
import app.fragments.MessagingTabsFragment;
import app.fragments.SoldBulletinsFragment;
import app.fragments.SoldDealsFragment;
import app.norlavia.RateAppDialog;
import app.prefs.AppPrefs;
import app.prefs.User;
import geo.City;
import ru.norlavia.android.app.App;
import ru.norlavia.android.app.R;
import ru.norlavia.android.app.TestSupport;
import ru.norlavia.android.app.ui.common.fragment.TabsFragment;

/**
 * MainActivity from the launcher: home page, sections and their sign-in rule, search, prompts, rate dialog.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Base of every expected page URL; the cookie check asks for the host without the www prefix.
     */
    static final String SITE = "https://www.classifieds.example";
    App app;

    @Before
    public void setUp() {
        app = (App) RuntimeEnvironment.getApplication();
        TestSupport.grantManifestPermissions();
    }

    static void waitFor(BooleanSupplier done) {
        TestSupport.waitFor(100, done);
    }

    String loadedUrl(MainActivity a) {
        // The shadow records the last URL handed to the WebView found in the current fragment's
        // view.
        return shadowOf(find(a.getCurrentFragment().getView(), WebView.class)).getLastLoadedUrl();
    }

    @Test
    public void launcherShowsHomePageWithSessionCookiesAndLastSearch() {
        // Saved before launch so the last-search banner has something to show on start.
        app.getComponent().getSearchHistoryFactory().getCurrent().setLastSearch(SITE + "/dir?query=bike", "bike");
        MainActivity a = launch();
        assertEquals(a.getString(R.string.section_title_home), a.getTitle().toString());
        assertTrue(a.getCurrentFragment() instanceof EmbeddedWebBannerFragment);
        assertEquals(SITE + "/", loadedUrl(a));
        String cookies = CookieManager.getInstance().getCookie("https://classifieds.example");
        // The cookie string is the failure message, so a failing run shows what was set.
        assertTrue(cookies, cookies.contains("mobileapp="));
        TextView banner = a.findViewById(R.id.lastsearch_title);
        assertTrue(banner.isShown());
        assertTrue(banner.getText().toString().contains("bike"));
    }

    @Test
    public void signedOutUserIsSentToSignInForPersonalSections() {
        MainActivity a = launch();
        ShadowActivity.IntentForResult auth = TestSupport.myBulletinsRequest(a);
        assertEquals(AuthActivity.class.getName(), auth.intent.getComponent().getClassName());
        // Personal sections ask for sign-in with request code 1, the code the cancel below
        // answers.
        assertEquals(1, auth.requestCode);
        // A refused sign-in goes back home; a signed-in user gets the section's page.
        a.onActivityResult(1, Activity.RESULT_CANCELED, null);
        assertTrue(a.isHomeSection());
        signIn();
        // Signed in, the same section opens without a sign-in request; settle() lets the fragment
        // swap finish before the title is read.
        a.openSection(3, 1);
        settle();
        assertEquals(a.getString(R.string.section_title_my_bulletins), a.getTitle().toString());
        assertTrue(loadedUrl(a).startsWith(SITE + "/personal/draft/bulletins"));
    }

    @Test
    public void messagesSectionShowsTabsWithUnreadCounters() {
        signIn();
        MainActivity a = launch();
        a.openSection(4, 1);
        // Counters arrive after the fragment is shown, so the wait covers both the fragment swap
        // and the counter load.
        waitFor(() -> a.getCurrentFragment() instanceof TabsFragment && ((TabsFragment) a.getCurrentFragment()).getCounters() != null);
        MessagingTabsFragment tabs = (MessagingTabsFragment) a.getCurrentFragment();
        assertEquals(2, tabs.tabLayout.getTabCount());
        assertTrue(tabs.tabLayout.getTabAt(0).getText().toString().endsWith("(2)"));
        // The first tab's label ends with its unread count, (2), and the pager opens on the second
        // tab.
        assertEquals(1, tabs.pager.getCurrentItem());
        assertEquals(View.GONE, tabs.teaserView.getVisibility());
    }

    @Test
    public void soldSectionFragmentDependsOnTheSeller() {
        User seller = new User(1, "s", 0, 0, 0, 0, 0, true, null, null, 0, 0, 0);
        assertTrue(MainActivity.createSectionFragment(6, 0, seller) instanceof SoldBulletinsFragment);
        assertTrue(MainActivity.createSectionFragment(6, 0, null) instanceof SoldDealsFragment);
        // The AssertionError is not an IllegalArgumentException, so it escapes the catch and fails
        // the test if section 7 returns a fragment.
        try {
            MainActivity.createSectionFragment(7, 0, null);
            throw new AssertionError("section 7 has no native fragment");
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void searchSuggestsAndSubmitsToTheResultsScreen() {
        app.getComponent().getSearchHistoryFactory().getCurrent().addQueryHistory("red bike");
        MainActivity a = launch();
        a.searchMenuItem.expandActionView();
        // With the search open and no text, the history entry saved before launch is the first
        // suggestion.
        waitFor(() -> a.suggestionAdapter.getCount() > 0);
        assertEquals("red bike", a.suggestionAdapter.getSuggestion(0).title);
        // Typing without submitting only refreshes suggestions; the test waits for exactly three.
        a.searchView.setQuery("bik", false);
        waitFor(() -> a.suggestionAdapter.getCount() == 3);
        assertEquals("Mountain bike", a.suggestionAdapter.getSuggestion(0).title);
        // Submitting opens the results screen with the query in the URL and puts the query first
        // in history.
        a.searchView.setQuery("bike", true);
        Intent results = started(a, DirViewActivity.class);
        assertEquals(SITE + "/dir?query=bike", results.getStringExtra("ru.norlavia.android.app.extra.URL"));
        assertEquals("bike", app.getComponent().getSearchHistoryFactory().getCurrent().getQueryHistory()[0]);
    }

    @Test
    public void startsAskForLocationThenNotifications() {
        // Two launches: the first start prompts for location, the next one for notifications.
        List<String> first = askedPermissions(launch());
        assertTrue(first.toString(), first.contains(Manifest.permission.ACCESS_FINE_LOCATION));
        List<String> next = askedPermissions(launch());
        assertTrue(next.toString(), next.contains(Manifest.permission.POST_NOTIFICATIONS));
    }

    static List<String> askedPermissions(Activity a) {
        List<String> asked = new ArrayList<>();
        // Drains the started intents until the shadow returns null, collecting names from each
        // permission-request extra and skipping other intents.
        for (Intent i; (i = shadowOf(a).getNextStartedActivity()) != null; ) {
            String[] names = i.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES");
            if (names != null) asked.addAll(Arrays.asList(names));
        }
        return asked;
    }

    @Test
    public void rateDialogShowsOnceAfterTenStarts() {
        AppPrefs prefs = app.getComponent().getAppPrefs();
        // Ten counted starts before launch; the first back press then shows the rate dialog
        // instead of leaving, and after dismissal the next back press finishes.
        for (int i = 0; i < 10; i++) prefs.incrementStartCount();
        MainActivity a = launch();
        a.onBackPressed();
        settle();
        assertNotNull(a.getFragmentByTag(RateAppDialog.TAG));
        assertTrue(prefs.wasRateAppShown());
        ((RateAppDialog) a.getFragmentByTag(RateAppDialog.TAG)).dismiss();
        settle();
        a.onBackPressed();
        assertTrue(a.isFinishing());
    }

    @Test
    public void geoResultIsStoredOnlyWhenValid() {
        MainActivity a = launch();
        AppPrefs prefs = app.getComponent().getAppPrefs();
        // Request code 2 carries a geo result; an id with no GEO_TYPE extra is refused with a
        // toast and leaves the preference alone.
        a.onActivityResult(2, Activity.RESULT_OK, new Intent().putExtra("ru.norlavia.android.app.extra.GEO_ID", 101));
        assertTrue(ShadowToast.showedToast(a.getString(R.string.error_geo_selection)));
        assertFalse(prefs.getSelectedGeo() == 101);
        a.onActivityResult(2, Activity.RESULT_OK, new Intent().putExtra("ru.norlavia.android.app.extra.GEO_ID", 101)
                .putExtra("ru.norlavia.android.app.extra.GEO_TYPE", City.GeoType.CITY));
        assertEquals(101, prefs.getSelectedGeo());
        // The city name is looked up after the id is stored, hence the wait before reading the
        // menu item's text.
        waitFor(() -> "Harbourton".equals(a.cityName));
        assertEquals("Harbourton", ((TextView) a.geoMenuItem.getActionView()).getText().toString());
    }

    @Test
    public void pageLinksSwitchSections() {
        MainActivity a = launch();
        WebView view = new WebView(a);
        // A link to the bookmarks page returns false yet switches to section 7 and loads that URL
        // there; the same path with a trailing slash returns true, and /help returns false and
        // moves to section 1.
        assertFalse(a.shouldOverrideUrl(view, SITE + "/personal/bookmark"));
        settle();
        assertEquals(7, a.currentSection);
        assertEquals(SITE + "/personal/bookmark", loadedUrl(a));
        assertTrue(a.shouldOverrideUrl(view, SITE + "/personal/bookmark/"));
        assertFalse(a.shouldOverrideUrl(view, SITE + "/help"));
        assertEquals(1, a.currentSection);
    }
}
