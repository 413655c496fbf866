/*
 * Robolectric tests that put one fragment at a time into a bare Host activity and check its tabs,
 * lists and buttons: counted tab pagers for bulletins and messages, the favorites teaser, region
 * and bulletin-type lists, the directory list with its last-search plate, and the rate dialog.
 * show builds a Host, adds the fragment to its content_frame slot and settles, so each test reads
 * the fragment's own view. Host also implements GeoSelectListener and records the last pick, which
 * the region test checks. tabTitles and row read text from the TabLayout and from freshly built
 * ListView adapter rows.
 */
package ru.norlavia.android.app.ui.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import app.fragments.BulletinsFragment;
import geo.GeoNode;
import ru.norlavia.android.app.App;
import ru.norlavia.android.app.R;
import ru.norlavia.android.app.TestSupport;
import ru.norlavia.android.app.ui.edit.BulletinWebAddActivity;
import ru.norlavia.android.app.ui.activity.DirViewActivity;
import ru.norlavia.android.app.ui.activity.MainActivity;
import ru.norlavia.android.app.ui.edit.BulletinTypeFragment;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static ru.norlavia.android.app.TestSupport.signIn;
import static ru.norlavia.android.app.TestSupport.started;

/**
 * The screens of another version (issue 13), each in a plain host as a fragment slot would hold it.
 */
@RunWith(RobolectricTestRunner.class)
public class LegacyScreensTest {

    /**
     * Gives a fragment only a theme and an empty content_frame container, with none of the app's
     * own screen around it.
     */
    public static class Host extends AppCompatActivity implements GeosFragment.GeoSelectListener {
        GeoNode picked, pickedParent;

        @Override
        protected void onCreate(Bundle state) {
            // The theme is set before super.onCreate so AppCompat and the fragments' views inflate
            // with it.
            setTheme(R.style.AppTheme);
            super.onCreate(state);
            FrameLayout root = new FrameLayout(this);
            FrameLayout slot = new FrameLayout(this);
            // The id show's transaction adds fragments to.
            slot.setId(R.id.content_frame);
            root.addView(slot);
            setContentView(root);
        }

        @Override
        public void onSelected(GeoNode selectedGeo, GeoNode parentGeo) {
            picked = selectedGeo;
            pickedParent = parentGeo;
        }
    }

    static Host show(Fragment fragment) {
        Host host = Robolectric.buildActivity(Host.class).setup().get();
        // commitNow, so the fragment's view exists when show returns.
        host.getSupportFragmentManager().beginTransaction().add(R.id.content_frame, fragment).commitNow();
        TestSupport.settle(30, 30);
        return host;
    }

    static List<String> tabTitles(Fragment fragment) {
        // BulletinsFragment names its tab layout tab_layout; the other pagers use tabs.
        TabLayout tabs = fragment.getView().findViewById(fragment instanceof BulletinsFragment ? R.id.tab_layout : R.id.tabs);
        List<String> titles = new ArrayList<>();
        // String.valueOf turns a tab without text into "null" instead of throwing.
        for (int i = 0; i < tabs.getTabCount(); i++) titles.add(String.valueOf(tabs.getTabAt(i).getText()));
        return titles;
    }

    static View row(ListView list, int position) {
        // Builds a new row with a null convertView rather than reading the row on screen.
        return list.getAdapter().getView(position, null, list);
    }

    @Test
    public void countedPagerShowsTabsWithCountsAndPrimaryTabs() {
        signIn();
        MyBulletinsFragment bulletins = MyBulletinsFragment.newInstance(0);
        show(bulletins);
        // demo owns two actual listings, one draft and one sold: with show-all, tabs without a count stay too
        assertEquals(View.VISIBLE, bulletins.getView().getVisibility());
        List<String> titles = tabTitles(bulletins);
        // contains is used rather than a full list, so tab order is not checked here.
        assertTrue(titles.toString(), titles.contains("Актуальные (2)"));
        assertTrue(titles.toString(), titles.contains("Черновики (1)"));
        assertTrue(titles.toString(), titles.contains("Архив"));
        // the other version's tabs: with the filter disabled, tabs without a count stay too
        BulletinsFragment statuses = new BulletinsFragment();
        show(statuses);
        assertTrue(tabTitles(statuses).toString(), tabTitles(statuses).contains("Архив"));

        MyMessagesFragment messages = MyMessagesFragment.newInstance(1);
        show(messages);
        // Messages are checked in full: titles, counts and order.
        assertEquals("[Сообщения (2), События (3)]", tabTitles(messages).toString());
        // newInstance(1) selects the second page, so the pager's current item is 1.
        assertEquals(1, messages.viewPager.getCurrentItem());
    }

    @Test
    public void countedPagerOfSignedOutUserKeepsHiddenBehindTheError() {
        // No sign-in: the view stays INVISIBLE and no counters are loaded.
        MyMessagesFragment messages = MyMessagesFragment.newInstance(0);
        show(messages);
        assertEquals(View.INVISIBLE, messages.getView().getVisibility());
        assertNull(messages.getCounters());
    }

    @Test
    public void favoritesTeaserButtonOpensHome() {
        MyFavoritesFragment favorites = MyFavoritesFragment.newInstance(0);
        Host host = show(favorites);
        // The teaser button starts MainActivity.
        favorites.teaserView.buttonView.performClick();
        assertNotNull(started(host, MainActivity.class));
    }

    @Test
    public void geosListRegionsAndReportPick() {
        GeosFragment geos = new GeosFragment(0, geo.City.GeoType.ROOT, true);
        Host host = show(geos);
        ListView list = geos.getListView();
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View v = row(list, i);
            // Only TextView rows are collected; any other row type is skipped.
            if (v instanceof TextView) rows.add(((TextView) v).getText().toString());
        }
        assertEquals("[Norlavia, Регионы, North Region, South Region]", rows.toString());
        // Tapping row 2 reports a node with id 10 and a parent with id 0 to Host.
        list.performItemClick(row(list, 2), 2, 2);
        assertEquals(10, host.picked.value.id);
        assertEquals(0, host.pickedParent.value.id);
    }

    @Test
    public void bulletinTypePickOpensAddingForm() {
        BulletinTypeFragment types = new BulletinTypeFragment();
        Host host = show(types);
        ListView list = types.getListView();
        // Row 1 starts the adding form with type=realty in its URL.
        list.performItemClick(row(list, 1), 1, 1);
        Intent add = started(host, BulletinWebAddActivity.class);
        assertEquals("https://www.classifieds.example/adding?type=realty", add.getStringExtra("ru.norlavia.android.app.extra.URL"));
    }

    @Test
    public void dirsOpenDirectoryAndContinueLastSearch() {
        // Stored before DirsFragment is shown, so the last-search plate is visible.
        App.getInstance().getComponent().getSearchHistoryFactory().getCurrent()
                .setLastSearch("https://www.classifieds.example/search?q=bike", "bike");
        DirsFragment dirs = new DirsFragment();
        Host host = show(dirs);
        assertEquals(View.VISIBLE, dirs.lastSearchPlate.getVisibility());
        dirs.lastSearchPlate.findViewById(R.id.plate_action).performClick();
        assertEquals("https://www.classifieds.example/search?q=bike",
                started(host, DirViewActivity.class).getStringExtra("ru.norlavia.android.app.extra.URL"));

        ListView list = dirs.getListView();
        // Row 1 opens the realty directory in DirViewActivity.
        list.performItemClick(row(list, 1), 1, 1);
        assertEquals("https://www.classifieds.example/realty",
                started(host, DirViewActivity.class).getStringExtra("ru.norlavia.android.app.extra.URL"));
        // With checkActivities on, starting an intent that nothing resolves throws
        // ActivityNotFoundException, so the next line passes only if the fragment's startActivity
        // handles it.
        shadowOf(App.getInstance()).checkActivities(true);
        dirs.startActivity(new Intent("ru.norlavia.android.app.action.NO_SUCH_SCREEN")); // no app takes it: logged
    }

    @Test
    public void rateDialogRecordsTheAnswer() {
        Host host = Robolectric.buildActivity(Host.class).setup().get();
        ru.norlavia.android.app.ui.util.RateAppDialogFragment rate = new ru.norlavia.android.app.ui.util.RateAppDialogFragment();
        // The dialog goes through the framework FragmentManager, and executePendingTransactions
        // makes getDialog non-null before the button is pressed.
        rate.show(host.getFragmentManager(), "rate");
        host.getFragmentManager().executePendingTransactions();
        ((androidx.appcompat.app.AlertDialog) rate.getDialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The positive answer stores 5 under rate_app_result, while -1 would mean nothing was
        // stored, and opens the market page for the app's package.
        assertEquals(5, App.getInstance().getComponent().getSettingsPreferences().getInt("rate_app_result", -1));
        assertEquals("market://details?id=ru.norlavia.android.app", shadowOf(host).getNextStartedActivity().getDataString());
    }
}
