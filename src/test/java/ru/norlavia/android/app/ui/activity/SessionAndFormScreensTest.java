/*
 * Robolectric tests that drive the sign-in, sign-out and account form screens through real
 * activities: sign-out from the options menu and from a /logout link, the return to a gated
 * section after signing in, and how the email-confirmation, personal-edit, bulletin-edit and
 * resume pages handle links. Screens are started through start, which records each controller in
 * started so tearDown can pause, stop and destroy them and then clear the WebView cookie store,
 * which is process-wide and would otherwise carry a session into the next test. homeRestart
 * searches an activity's started intents for the fresh home task that a sign-out launches. open
 * sends a link through the app's deep-link router and checks which screen it picks before starting
 * it.
 */
package ru.norlavia.android.app.ui.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.norlavia.android.app.TestSupport.find;
import static ru.norlavia.android.app.TestSupport.settle;
import static ru.norlavia.android.app.TestSupport.signIn;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.webkit.CookieManager;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import app.account.AccountRepository;
import ru.norlavia.android.app.App;
import ru.norlavia.android.app.R;
import ru.norlavia.android.app.TestSupport;
import ru.norlavia.android.app.ui.edit.BulletinWebEditActivity;
import ru.norlavia.android.app.ui.edit.ResumeWebPrepareActivity;
import ru.norlavia.android.app.ui.widget.UserWidgetProvider;

/** Sign-out from the menu and a /logout link, the return to a gated section (issue 6); the account and form pages (issue 5). */
@RunWith(RobolectricTestRunner.class)
public class SessionAndFormScreensTest {

    /**
     * No trailing slash, so tests append paths that begin with "/", as in SITE + "/help".
     */
    static final String SITE = "https://www.classifieds.example";
    App app;
    /**
     * Every controller that start builds, kept so tearDown can tear them down in the order they
     * were started.
     */
    final List<ActivityController<?>> started = new ArrayList<>();

    @Before
    public void setUp() {
        app = (App) RuntimeEnvironment.getApplication();
        TestSupport.grantManifestPermissions();
    }

    @After
    public void tearDown() {
        // Each activity goes through pause, stop and destroy, so no screen from one test stays
        // resumed into the next.
        for (ActivityController<?> c : started) c.pause().stop().destroy();
        CookieManager.getInstance().removeAllCookies(null);
    }

    <T extends Activity> T start(Class<T> type, Intent intent) {
        // setup() runs the activity through create, start and resume, and visible() attaches its
        // window so views get laid out; settle is called before the activity is returned, so
        // callers assert on the screen as it is after start-up.
        ActivityController<T> c = Robolectric.buildActivity(type, intent).setup().visible();
        started.add(c);
        settle();
        return c.get();
    }

    MainActivity launch() {
        // A launcher intent, the one a home-screen tap sends, with the component set explicitly.
        return start(MainActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, MainActivity.class));
    }

    /** The fresh home task that a sign-out starts. */
    static Intent homeRestart(Activity a) {
        // All three flags must be present: an intent that has only NEW_TASK and CLEAR_TOP gives
        // (flags & mask) != mask and is skipped.
        int flags = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP;
        // getNextStartedActivity removes each intent it returns, so the loop consumes the queue up
        // to the match and a later call cannot see those intents again; null is returned when
        // nothing matches.
        for (Intent i; (i = shadowOf(a).getNextStartedActivity()) != null; ) {
            if (i.getComponent() != null && i.getComponent().getClassName().equals(MainActivity.class.getName())
                    && (i.getFlags() & flags) == flags) return i;
        }
        return null;
    }

    @Test
    public void menuExitAndLogoutLinkSignOutClearTheAccountAndRestartHome() throws Exception {
        signIn();
        // The cast exposes userInfoStore, which is read directly after sign-out.
        AccountRepository account = (AccountRepository) app.getComponent().getAccountProvider();
        assertNotNull(account.getUserInfo());
        // Registers a user widget so the update broadcast that sign-out sends has an id to match
        // against.
        int widget = shadowOf(AppWidgetManager.getInstance(app)).createWidget(UserWidgetProvider.class, R.layout.widget_user);
        MainActivity a = launch();
        a.openSection(2);
        settle();
        // The menu is invalidated after opening the section so that exitMenuItem visibility is
        // recomputed for it.
        a.invalidateOptionsMenu();
        assertTrue("exit shows in the personal cabinet", a.exitMenuItem.isVisible());
        // Clears earlier broadcasts so the anyMatch below sees only those sent by the sign-out.
        shadowOf(app).clearBroadcastIntents();

        a.onOptionsItemSelected(a.exitMenuItem);
        settle();
        assertFalse(app.getComponent().getAuthSession().isAuthorized());
        assertNull("the account's stored user is gone", account.userInfoStore.get());
        // The restarted home opens section 0, passed as a one-element int array under "section".
        assertArrayEquals(new int[]{0}, homeRestart(a).getIntArrayExtra("section"));
        assertTrue("the user widget updates", shadowOf(app).getBroadcastIntents().stream().anyMatch(i ->
                AppWidgetManager.ACTION_APPWIDGET_UPDATE.equals(i.getAction())
                        && i.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS)[0] == widget));

        // a /logout link on any web screen
        signIn();
        // Signs in again so the /logout link has a session to end.
        WebViewActivity web = start(WebViewActivity.class, WebViewActivity.createWebIntent(app, SITE + "/help", null));
        // false means the WebView does not load /logout itself; the app signs out, shows the done
        // toast and restarts home.
        assertFalse(web.shouldOverrideUrl(null, SITE + "/logout"));
        settle();
        assertFalse(app.getComponent().getAuthSession().isAuthorized());
        assertEquals(app.getString(R.string.mine_logout_done), ShadowToast.getTextOfLatestToast());
        assertNotNull(homeRestart(web));
    }

    @Test
    public void signedOutUserComesBackToTheSectionAfterSigningIn() {
        MainActivity a = launch();
        // The request for a result that the signed-out user's tap on My bulletins made to the
        // sign-in screen.
        ShadowActivity.IntentForResult auth = TestSupport.myBulletinsRequest(a);

        // (the request itself: MainActivityTest) AuthActivity, opened without a return URL, answers a bare RESULT_OK once the user is signed in
        signIn();
        // Delivers RESULT_OK with null data, as the sign-in screen does when it was opened without
        // a return URL.
        shadowOf(a).receiveResult(auth.intent, Activity.RESULT_OK, null);
        settle();
        // Both the title and the fragment WebView's URL must be those of My bulletins, not the
        // home page.
        assertEquals(a.getString(R.string.section_title_my_bulletins), a.getTitle().toString());
        assertEquals(SITE + "/personal/actual/bulletins",
                shadowOf(find(a.getCurrentFragment().getView(), WebView.class)).getLastLoadedUrl());
    }

    <T extends Activity> T open(Class<T> screen, String link) {
        Intent intent = app.getComponent().getDeepLinkRouter().resolveIntent(link, null);
        // Checks the router's choice first, so a routing change fails here rather than inside
        // start.
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return start(screen, intent);
    }

    @Test
    public void accountPagesKeepTheirFlowsAndLinkAccountsThroughGoogle() {
        EmailConfirmationActivity confirm = open(EmailConfirmationActivity.class, SITE + "/personal/email_confirmation_request?id=3");
        assertEquals(SITE + "/personal/email_confirmation_request?id=3", ScreensTest.loadedUrl(confirm));
        // true keeps the link inside this screen's WebView; a null next activity confirms nothing
        // else was opened.
        assertTrue("every link stays", confirm.shouldOverrideUrl(null, SITE + "/user/bob"));
        assertNull(shadowOf(confirm).getNextStartedActivity());

        PersonalEditActivity edit = open(PersonalEditActivity.class, SITE + "/personal/edit");
        assertEquals(SITE + "/personal/edit", ScreensTest.loadedUrl(edit));
        WebView view = edit.findViewById(R.id.web_view);
        // Phone editing, VK sign-in and the VK OAuth host all stay inside the form.
        for (String stays : new String[]{SITE + "/personal/edit/phone", SITE + "/sign/fauth/vk", "https://oauth.vk.com/x"}) {
            assertTrue(stays, edit.shouldOverrideUrl(view, stays));
        }
        // Google is linked natively; a sign-in without an account says so and reloads the form
        assertFalse(edit.shouldOverrideUrl(view, "https://accounts.google.com/o/oauth2/auth?client_id=abc"));
        // The Google link is handled by a for-result start that carries googleSignInRequestCode.
        ShadowActivity.IntentForResult google = shadowOf(edit).getNextStartedActivityForResult();
        assertEquals(PersonalEditActivity.googleSignInRequestCode, google.requestCode);
        // A cancelled result is the no-account case: the oauth_failed toast shows and
        // /personal/edit is loaded again.
        shadowOf(edit).receiveResult(google.intent, Activity.RESULT_CANCELED, null);
        assertEquals(app.getString(R.string.oauth_failed), ShadowToast.getTextOfLatestToast());
        assertEquals(SITE + "/personal/edit", ScreensTest.loadedUrl(edit));
    }

    @Test
    public void editAndResumeFormsOpenFromTheirLinksAndLeaveForOtherPages() {
        BulletinWebEditActivity edit = open(BulletinWebEditActivity.class, SITE + "/bulletin/42/edit");
        // Another bulletin's edit link leaves the screen; the new intent carries 43, taken from
        // the path, plus the full URL.
        assertFalse(edit.shouldOverrideUrl(edit.findViewById(R.id.web_view), SITE + "/bulletin/43/edit"));
        Intent other = shadowOf(edit).getNextStartedActivity();
        assertEquals(43, other.getIntExtra("ru.norlavia.android.app.extra.BULLETIN_SID", 0));
        assertEquals(SITE + "/bulletin/43/edit", other.getStringExtra("ru.norlavia.android.app.extra.URL"));

        ResumeWebPrepareActivity resume = open(ResumeWebPrepareActivity.class, SITE + "/job_response/prepare-resume/12/34");
        assertEquals(SITE + "/job_response/prepare-resume/12/34", ScreensTest.loadedUrl(resume));
        WebView view = resume.findViewById(R.id.web_view);
        // A user page is handed to UserBaseViewActivity, and the resume screen finishes itself
        // instead of staying under it.
        assertFalse(resume.shouldOverrideUrl(view, SITE + "/user/bob"));
        assertEquals(UserBaseViewActivity.class.getName(), shadowOf(resume).getNextStartedActivity().getComponent().getClassName());
        assertTrue("no back stack of one page", resume.isFinishing());
    }
}
