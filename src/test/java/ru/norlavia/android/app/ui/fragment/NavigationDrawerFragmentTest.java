/*
 * Robolectric tests of the navigation drawer in MainActivity. Each test sets app state through the
 * shared App component (selected geo, auth session, settings preferences), launches the activity
 * via TestSupport, then clicks drawer views. It then checks their text and visibility, the intents
 * started, or the session state. Data shown in the drawer arrives after launch, so assertions on
 * it come after waitFor polls. One test runs under a wide landscape qualifier, where a second
 * drawer instance sits beside the content.
 */
package ru.norlavia.android.app.ui.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.norlavia.android.app.TestSupport.launch;
import static ru.norlavia.android.app.TestSupport.settle;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import app.fragments.ConfirmDialogFragment;
import geo.City;
import ru.norlavia.android.app.App;
import ru.norlavia.android.app.R;
import ru.norlavia.android.app.TestApp;
import ru.norlavia.android.app.TestSupport;
import ru.norlavia.android.app.ui.activity.GeoActivity;
import ru.norlavia.android.app.ui.activity.MainActivity;
import ru.norlavia.android.app.ui.activity.WebViewActivity;
import ru.norlavia.android.app.ui.edit.BulletinTypeActivity;
import ru.norlavia.android.app.ui.preference.AppPreferenceActivity;

/**
 * The drawer in MainActivity: city, user and unread count from the replacement API, its items, sign-out, wide layout.
 */
@RunWith(RobolectricTestRunner.class)
public class NavigationDrawerFragmentTest {

    App app;

    @Before
    public void setUp() {
        // The cast to App lets each test reach the component graph; it fails at once if the test
        // application is not an App.
        app = (App) RuntimeEnvironment.getApplication();
        // Runs before every test, so each launch starts with the manifest's permissions already
        // granted.
        TestSupport.grantManifestPermissions();
    }

    static void waitFor(BooleanSupplier done) {
        // Fixes this class's limit of 100 for TestSupport.waitFor, so tests pass only the
        // condition.
        TestSupport.waitFor(100, done);
    }

    static String text(View drawer, int id) {
        // Assumes the view with this id is a TextView: a missing id gives a NullPointerException,
        // and any other view type gives a ClassCastException.
        return ((TextView) drawer.findViewById(id)).getText().toString();
    }

    static Intent started(MainActivity a, Class<?> screen) {
        Intent i = TestSupport.started(a, screen);
        // Turns a null from TestSupport.started into an AssertionError naming the expected class.
        // A missing navigation then fails with a readable message rather than a later
        // NullPointerException.
        if (i == null) throw new AssertionError("not started: " + screen.getName());
        return i;
    }

    @Test
    public void showsCityAndSignInThenUserAndUnreadCount() {
        // Geo 101 of type CITY is selected before launch, so the city row has a known city to
        // load; the name it resolves to comes from the test server's data.
        app.getComponent().getAppPrefs().setSelectedGeo(101, City.GeoType.CITY);
        MainActivity a = launch();
        View drawer = a.getNavigationDrawerFragment().getView();
        // The city name loads after launch, so this waits for it. Meanwhile the signed-out drawer
        // shows the sign-in text and hides both the counter and logout.
        waitFor(() -> "Harbourton".equals(text(drawer, R.id.drawer_city_text)));
        assertEquals("Harbourton", text(drawer, R.id.drawer_city_text));
        assertEquals(a.getString(R.string.drawer_sign_in), text(drawer, R.id.drawer_user_name));
        assertEquals(View.GONE, drawer.findViewById(R.id.drawer_counter).getVisibility());
        assertEquals(View.GONE, drawer.findViewById(R.id.drawer_logout).getVisibility());

        // Signs in on the test server and stores two of the returned cookie values as credentials.
        // The drawer must react to that change without a relaunch, swapping the sign-in text for
        // the login and showing the unread count.
        Map<String, String> cookies = TestApp.server.signIn("demo", "demo123");
        app.getComponent().getAuthSession().setCredentials(cookies.get("boobs"), cookies.get("ring"));
        // Waits for both the name and a non-empty counter, since the two may arrive separately.
        waitFor(() -> "demo".equals(text(drawer, R.id.drawer_user_name)) && !text(drawer, R.id.drawer_counter).isEmpty());
        assertEquals("demo", text(drawer, R.id.drawer_user_name));
        assertEquals("5", text(drawer, R.id.drawer_counter));
        assertEquals(View.VISIBLE, drawer.findViewById(R.id.drawer_logout).getVisibility());
        assertEquals(View.GONE, drawer.findViewById(R.id.drawer_favorites_guest).getVisibility());
    }

    @Test
    public void itemsOpenWhatTheySay() {
        MainActivity a = launch();
        View drawer = a.getNavigationDrawerFragment().getView();
        // Each click is followed by started(), which throws unless the matching screen was
        // launched.
        drawer.findViewById(R.id.drawer_add_bulletin).performClick();
        started(a, BulletinTypeActivity.class);
        drawer.findViewById(R.id.drawer_settings).performClick();
        started(a, AppPreferenceActivity.class);
        drawer.findViewById(R.id.drawer_offer).performClick();
        assertEquals("https://www.classifieds.example/help/oferta_app",
                started(a, WebViewActivity.class).getStringExtra("ru.norlavia.android.app.extra.URL"));
        drawer.findViewById(R.id.drawer_city).performClick();
        started(a, GeoActivity.class);
        // Saved searches starts no activity; it switches MainActivity to section 13, marks its row
        // selected and closes the drawer. These effects show only after settle runs pending work.
        drawer.findViewById(R.id.drawer_saved_searches).performClick();
        settle();
        assertEquals(13, a.currentSection);
        assertTrue(drawer.findViewById(R.id.drawer_saved_searches).isSelected());
        assertFalse(a.getNavigationDrawerFragment().isDrawerOpen());
    }

    @Test
    public void expiredSessionIsClearedWithNotice() {
        // Made-up credentials are stored before launch, so the first authorised request fails,
        // clears the session and shows the session-expired toast.
        app.getComponent().getAuthSession().setCredentials("stale-token", "stale-ring");
        MainActivity a = launch();
        waitFor(() -> !app.getComponent().getAuthSession().isAuthorized());
        assertFalse(app.getComponent().getAuthSession().isAuthorized());
        assertTrue(ShadowToast.showedToast(a.getString(R.string.session_expired)));
    }

    @Test
    public void signOutAsksFirst() {
        Map<String, String> cookies = TestApp.server.signIn("demo", "demo123");
        app.getComponent().getAuthSession().setCredentials(cookies.get("boobs"), cookies.get("ring"));
        MainActivity a = launch();
        NavigationDrawerFragment drawer = a.getNavigationDrawerFragment();
        // The logout click only opens a ConfirmDialogFragment as a child of the drawer. The
        // session stays authorised until onConfirm is called on that dialog.
        drawer.getView().findViewById(R.id.drawer_logout).performClick();
        settle();
        // get(0) assumes the confirm dialog is the drawer's first child fragment.
        ConfirmDialogFragment dialog = (ConfirmDialogFragment) drawer.getChildFragmentManager().getFragments().get(0);
        assertTrue(app.getComponent().getAuthSession().isAuthorized());
        dialog.onConfirm();
        assertFalse(app.getComponent().getAuthSession().isAuthorized());
    }

    @Test
    @Config(qualifiers = "w1280dp-h800dp-land")
    public void wideScreenKeepsTheMenuBesideTheContentUntilTurnedOff() {
        MainActivity a = launch();
        NavigationDrawerFragment side = a.getSecondaryFragment();
        assertFalse(side.isHidden());
        assertTrue(a.getNavigationDrawerFragment().isDrawerLocked());
        // Turning off the wide layout stores layout_wide_disabled as true, hides the side fragment
        // and unlocks the drawer; settle lets these run before the asserts.
        side.getView().findViewById(R.id.drawer_wide_layout).performClick();
        settle();
        assertTrue(app.getComponent().getSettingsPreferences().getBoolean("layout_wide_disabled", false));
        assertTrue(side.isHidden());
        assertFalse(a.getNavigationDrawerFragment().isDrawerLocked());
    }
}
