/*
 * Robolectric tests of AppPreferenceActivity and its settings fragments. open() builds the screen,
 * keeps its ActivityController for tearDown to destroy, and waits until the user row is inflated.
 * The tests check the user row signed out and signed in, and the intents the link preferences
 * start. They also cover both logout confirmation paths, through SettingsFragment and through the
 * older AppPreferenceFragment. The quiet-hours test inflates the preference XML on its own, with
 * no activity, and reads back what TimePickerPreference stores.
 */
package ru.norlavia.android.app.ui.preference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.norlavia.android.app.TestSupport.lastStarted;
import static ru.norlavia.android.app.TestSupport.signIn;

import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.preference.PreferenceManager;
import androidx.preference.PreferenceScreen;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ru.norlavia.android.app.App;
import ru.norlavia.android.app.R;
import ru.norlavia.android.app.TestSupport;

/** The settings screen: the user row, the links, quiet hours and sign-out (issues 9 and 6). */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    App app;

    @Before
    public void setUp() {
        app = (App) RuntimeEnvironment.getApplication();
    }

    static void waitFor(BooleanSupplier done) {
        // Uses a limit of 60 for TestSupport.waitFor, lower than the drawer tests' 100.
        TestSupport.waitFor(60, done);
    }

    /**
     * Set by open() and read by tearDown; it stays null in tests that never open the screen, which
     * tearDown checks for.
     */
    org.robolectric.android.controller.ActivityController<AppPreferenceActivity> controller;

    @After
    public void tearDown() {
        // destroyed, so no loader of this screen answers a later test's sign-in broadcasts
        if (controller != null) controller.pause().stop().destroy();
    }

    AppPreferenceActivity open() {
        // setup() drives the activity through create, start and resume. The wait that follows
        // ensures the user row is in place before any test touches it.
        controller = Robolectric.buildActivity(AppPreferenceActivity.class, AppPreferenceActivity.newIntent(app)).setup();
        AppPreferenceActivity a = controller.get();
        waitFor(() -> a.findViewById(R.id.user_name) != null);
        return a;
    }

    static SettingsFragment settings(AppPreferenceActivity a) {
        // The cast assumes the container holds a SettingsFragment; after the older-screen test
        // replaces it, this cast would fail.
        return (SettingsFragment) a.getSupportFragmentManager().findFragmentById(R.id.settings_preference_container);
    }

    @Test
    public void signedOutUserRowSignsInAndTheLinksOpenTheirPages() {
        AppPreferenceActivity a = open();
        SettingsFragment f = settings(a);
        // Signed out, the row shows the sign-in text, and a tap on the info area starts
        // MainActivity.
        assertEquals(app.getString(R.string.drawer_sign_in), ((TextView) a.findViewById(R.id.user_name)).getText().toString());
        a.findViewById(R.id.user_info_area).performClick();
        assertEquals("ru.norlavia.android.app.ui.activity.MainActivity", lastStarted(a).getComponent().getClassName());

        f.findPreference("oferta").performClick();
        assertEquals("https://www.classifieds.example/help/oferta_app",
                lastStarted(a).getStringExtra("ru.norlavia.android.app.extra.URL"));
        // Android O and later: notification behaviour lives in the system settings
        assertNull(f.findPreference("notifications"));
        assertNull(f.findPreference("notification_silence"));
        // The system notifications row starts the app-notification settings action, carrying the
        // app's package as EXTRA_APP_PACKAGE.
        f.findPreference("system_notifications_pref").performClick();
        Intent system = lastStarted(a);
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, system.getAction());
        assertEquals("ru.norlavia.android.app", system.getStringExtra(Settings.EXTRA_APP_PACKAGE));
    }

    @Test
    public void signedInUserRowShowsTheUserAndAsksBeforeSigningOut() {
        signIn();
        AppPreferenceActivity a = open();
        // The user name loads after the screen opens, so the test waits for the login text before
        // asserting it.
        waitFor(() -> "demo".contentEquals(((TextView) a.findViewById(R.id.user_name)).getText()));
        assertEquals("demo", ((TextView) a.findViewById(R.id.user_name)).getText().toString());
        a.findViewById(R.id.user_logout).performClick();
        // The condition is met at once, so this call is made only for what TestSupport.waitFor
        // does before its first check, before the fragments are inspected.
        waitFor(() -> true);
        // The dialog is found by type among the activity's fragments, not by tag.
        assertTrue(a.getSupportFragmentManager().getFragments().stream()
                .anyMatch(fr -> fr instanceof app.fragments.ConfirmDialogFragment));
    }

    @Test
    public void olderSettingsScreenSignsOutThroughItsConfirmDialog() {
        signIn();
        AppPreferenceActivity a = open();
        AppPreferenceFragment older = new AppPreferenceFragment();
        // commitNow swaps the fragment synchronously, so onLogoutClick runs on a fragment that is
        // already attached.
        a.getSupportFragmentManager().beginTransaction().replace(R.id.settings_preference_container, older).commitNow();
        older.onLogoutClick();
        waitFor(() -> true);
        DialogFragment dialog = (DialogFragment) a.getSupportFragmentManager().getFragments().stream()
                .filter(fr -> fr instanceof ru.norlavia.android.app.ui.fragment.ConfirmLogoutDialogFragment)
                .findFirst().get();
        ((AlertDialog) dialog.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Once the positive button is pressed and pending work has had its turn, the session must
        // be unauthorised.
        waitFor(() -> true);
        assertFalse(app.getComponent().getAuthSession().isAuthorized());
    }

    @Test
    public void quietHoursAreStoredAsSecondsSinceMidnightInAppPref() {
        // A standalone PreferenceManager bound to the app_pref file inflates the preference XML.
        // Values the preferences write land in that file, which the test then reads back directly.
        PreferenceManager pm = new PreferenceManager(app);
        pm.setSharedPreferencesName("app_pref");
        PreferenceScreen screen = pm.inflateFromResource(app, R.xml.app_preference, null);
        TimePickerPreference after = screen.findPreference("notification_silence_time_after");
        TimePickerPreference before = screen.findPreference("notification_silence_time_before");
        // Summaries before any write show the defaults, 22:00 and 08:00.
        assertEquals("22:00", after.getSummary().toString());
        assertEquals("08:00", before.getSummary().toString());

        // setTime(7, 5) stores 7 * 3600 + 5 * 60 = 25500 seconds as a long and reformats the
        // summary as 07:05. The -1 default makes a missing write fail the assert.
        before.setTime(7, 5);
        assertEquals(7 * 3600 + 5 * 60,
                app.getSharedPreferences("app_pref", 0).getLong("notification_silence_time_before", -1));
        assertEquals("07:05", before.getSummary().toString());
    }
}
