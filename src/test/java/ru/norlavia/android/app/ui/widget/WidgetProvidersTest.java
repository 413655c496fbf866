/*
 * Robolectric tests of the counter, menu and user home-screen widget providers. Each test places a
 * widget through ShadowAppWidgetManager and waits for its update to render. It then checks which
 * views are visible, what they say, and what a click starts. A widget is placed once signed out,
 * then a new instance is placed after signIn so it renders with the session. Clicks into
 * MainActivity are identified by the section int array in the intent's extras.
 */
package ru.norlavia.android.app.ui.widget;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Intent;
import android.os.Looper;
import android.text.Html;
import android.view.View;
import android.widget.TextView;


import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

import app.norlavia.SiteUrls;
import app.prefs.User;
import ru.norlavia.android.app.App;
import ru.norlavia.android.app.R;
import ru.norlavia.android.app.TestSupport;
import ru.norlavia.android.app.ui.activity.MainActivity;
import ru.norlavia.android.app.ui.edit.BulletinTypeActivity;

@RunWith(RobolectricTestRunner.class)
public class WidgetProvidersTest {

    private App app;
    /**
     * Shadow of the app's AppWidgetManager, used to create widgets and fetch their rendered views.
     */
    private ShadowAppWidgetManager widgets;

    @Before
    public void setUp() {
        app = (App) RuntimeEnvironment.getApplication();
        widgets = shadowOf(AppWidgetManager.getInstance(app));
    }

    private void signIn() {
        // Besides TestSupport.signIn, the login is set directly so widgets showing it have a
        // value.
        TestSupport.signIn();
        app.getComponent().getAuthSession().setUserLogin("demo");
    }

    /** Places the widget and waits for its update task (a real AsyncTask) to render. */
    private View place(Class<? extends AppWidgetProvider> provider, int layout) throws InterruptedException {
        // createWidget inflates the given layout for the provider and starts its update.
        int id = widgets.createWidget(provider, layout);
        // The update runs on a real background thread, so this sleeps 30 times for 50 ms each, 1.5
        // s in all. After each sleep it idles the main looper so posted results apply; an update
        // slower than that would leave the view unrendered.
        for (int i = 0; i < 30; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return widgets.getViewFor(id);
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private Intent clickAndGetStarted(View root, int id) {
        root.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // getNextStartedActivity consumes the intent it returns, so each click's intent is read
        // once and later calls see only newer starts.
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void counterWidgetShowsTheUnreadTotalAndOpensMyListings() throws Exception {
        View signedOut = place(CounterWidgetProvider.class, R.layout.widget_counter);
        assertEquals(View.VISIBLE, signedOut.findViewById(R.id.widget_counter_icon).getVisibility());
        assertEquals(View.INVISIBLE, signedOut.findViewById(R.id.widget_counter_text).getVisibility());

        signIn();
        // The expected text is the server's total capped at 99; a total of 120 would show 99.
        int total = app.getComponent().getCounterSource().getCounts().getTotal();
        // A new widget is placed rather than re-reading the first, which was rendered signed out
        // and shows only the icon.
        View root = place(CounterWidgetProvider.class, R.layout.widget_counter);
        assertEquals(String.valueOf(Math.min(total, 99)), text(root, R.id.widget_counter_text));
        assertEquals(View.INVISIBLE, root.findViewById(R.id.widget_counter_icon).getVisibility());

        Intent started = clickAndGetStarted(root, R.id.widget_container);
        // A tap on the container opens MainActivity with the single section 3.
        assertArrayEquals(new int[]{3}, started.getIntArrayExtra("section"));
    }

    @Test
    public void menuWidgetButtonsOpenTheSectionsTheyArePairedWith() throws Exception {
        View root = place(MenuWidgetProvider.class, R.layout.widget_menu);
        // Placed signed out, the menu widget hides its counter.
        assertEquals(View.GONE, root.findViewById(R.id.widget_menu_counter_text).getVisibility());

        // Only the create button starts BulletinTypeActivity directly; each other button goes
        // through MainActivity with a section.
        assertEquals(BulletinTypeActivity.class.getName(), clickAndGetStarted(root, R.id.widget_menu_create).getComponent().getClassName());
        // Each button pairs with the title that MainActivity gives the section it opens.
        int[][] titles = {{R.id.widget_menu_favorite, R.string.section_title_favorites},
                {R.id.widget_menu_message, R.string.section_title_messages},
                {R.id.widget_menu_profile, R.string.drawer_personal_cabinet},
                {R.id.widget_menu_bulletin, R.string.section_title_my_bulletins},
                {R.id.widget_menu_logo, R.string.section_title_home}};
        // Each button must start MainActivity with exactly one section id, and
        // SiteUrls.MenuTitleIds.titleResIds must map that id to the paired title. This way the
        // check never relies on raw section numbers.
        for (int[] pair : titles) {
            Intent started = clickAndGetStarted(root, pair[0]);
            assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
            int[] section = started.getIntArrayExtra("section");
            assertEquals(1, section.length);
            assertEquals(pair[1], SiteUrls.MenuTitleIds.titleResIds.get(section[0]));
        }
    }

    @Test
    public void userWidgetShowsTheUserWhenSignedInAndTheSignInViewOtherwise() throws Exception {
        View signedOut = place(UserWidgetProvider.class, R.layout.widget_user);
        assertEquals(View.VISIBLE, signedOut.findViewById(R.id.widget_user_login).getVisibility());
        assertEquals(View.GONE, signedOut.findViewById(R.id.widget_user_data).getVisibility());
        assertEquals(View.GONE, signedOut.findViewById(R.id.widget_counter_menu).getVisibility());

        signIn();
        // The user info is read from the account provider before placing the widget and serves as
        // the expected values.
        User user = app.getComponent().getAccountProvider().getUserInfo();
        View root = place(UserWidgetProvider.class, R.layout.widget_user);
        assertEquals(View.GONE, root.findViewById(R.id.widget_user_login).getVisibility());
        assertEquals(View.VISIBLE, root.findViewById(R.id.widget_user_data).getVisibility());
        // The bulletins line fills the resource with the count and the completion as a whole
        // percentage; a completion of 0.734 gives Math.round(73.4) = 73. Html.fromHtml turns the
        // filled resource into the plain text the widget shows.
        assertEquals(Html.fromHtml(app.getString(R.string.profile_data_bulletins, user.bulletinCount,
                Math.round(user.completion * 100.0))).toString(), text(root, R.id.widget_user_bulletins));
        // The name line is built from the signed-in user's login.
        assertEquals("Здравствуйте, " + user.login + "!", text(root, R.id.widget_user_name));
        // A tap opens the personal section.
        assertArrayEquals(new int[]{2}, clickAndGetStarted(root, R.id.widget_container).getIntArrayExtra("section"));
    }
}
