/*
 * Shows a tab strip over a ViewPager whose pages are EmbeddedWebFragment instances, one per
 * TabItem that a subclass supplies. The view stays invisible until setCounters runs. setCounters
 * either shows a teaser or builds a tab list from the counters, with titles annotated by their
 * counts, sets up a fresh adapter and picks the first selected page. Page changes write the
 * logical tab position into the arguments bundle under "selectedTab", and getSelectedTab reads it
 * back. Back navigation and reload go to whichever page the pager currently shows. Tabs switch
 * between fixed and scrollable mode based on estimated title widths, recalculated on resume, on
 * configuration change and after each rebuild.
 */
package ru.norlavia.android.app.ui.common.fragment;

import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.List;

import data.DataResult;
import app.norlavia.ViewUtils;

import ru.norlavia.android.app.App;
import ru.norlavia.android.app.R;
import ru.norlavia.android.app.ui.view.TeaserView;
import ru.norlavia.android.app.util.NavigationUtils;
import ru.norlavia.android.app.util.SysUtils;

public abstract class TabsFragment extends BaseFragment implements BackNavigable, Reloadable {

    /**
     * position is a logical tab id, not a pager index; counterKey is both the key looked up in the
     * counters and the analytics event name logged when the tab is selected.
     */
    public static class TabItem {

        public final int position;
        public final String counterKey;
        public final String title;
        public final String url;
        public final boolean enabled;

        public TabItem(int position, String counterKey, String title, String url, boolean enabled) {
            this.position = position;
            this.counterKey = counterKey;
            this.title = title;
            this.url = url;
            this.enabled = enabled;
        }

        public TabItem(int position, String counterKey, String title, String url) {
            // Tabs built with this constructor are not enabled, and that includes the
            // count-annotated copies made in setCounters.
            this(position, counterKey, title, url, false);
        }

    }

    public ViewPager pager;
    public TabLayout tabLayout;
    public TeaserView teaserView;
    public TabsAdapter adapter;
    public DataResult counters;
    /**
     * True until the saved tab selection has been applied once for this fragment instance.
     */
    public boolean selectionPending = true;

    public static class TabsAdapter extends FragmentStatePagerAdapter implements ViewPager.OnPageChangeListener {

        public final App app;
        public final Bundle arguments;
        /**
         * Maps pager index to the live page fragment; entries are added on create or restore and
         * removed on destroy, so only pages the pager currently holds are present.
         */
        public final SparseArray fragments = new SparseArray();
        public TabItem[] tabs = new TabItem[0];

        public TabsAdapter(FragmentManager fm, App app, Bundle arguments) {
            super(fm);
            this.app = app;
            this.arguments = arguments;
        }

        public Fragment getFragment(int position) {
            return (Fragment) fragments.get(position);
        }

        public void setTabs(TabItem[] tabs) {
            this.tabs = tabs;
            // Changes the page count; the pager only picks this up after the notify call.
            notifyDataSetChanged();
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            super.destroyItem(container, position, object);
            fragments.remove(position);
        }

        @Override
        public int getCount() {
            return tabs.length;
        }

        @Override
        public Fragment getItem(int position) {
            // Each page loads its tab's URL with parameters built from the app context; the new
            // fragment is recorded so getCurrentFragment can find it.
            Fragment fragment = EmbeddedWebFragment.newInstance(
                tabs[position].url,
                NavigationUtils.buildParamsForContext(app),
                null
            );
            fragments.put(position, fragment);
            return fragment;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return tabs[position].title;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            Fragment fragment = (Fragment) super.instantiateItem(container, position);
            // Also records fragments restored from saved state, which do not go through getItem.
            fragments.put(position, fragment);
            return fragment;
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            // do nothing
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            // do nothing
        }

        @Override
        public void onPageSelected(int position) {
            // Stores the logical position, not the pager index, so a later rebuild with a
            // different set of tabs can still find the same tab; for example, if pager index 1
            // holds the tab with position 3, then 3 is stored.
            arguments.putInt("selectedTab", tabs[position].position);
            app.getComponent().getAnalyticsLogger().logCustomEvent(tabs[position].counterKey, null);
        }

    }

    public final View.OnClickListener reloadListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            reload();
        }
    };

    @Override
    public void goBack() {
        EmbeddedWebFragment fragment = getCurrentFragment();
        if (fragment != null) {
            fragment.goBack();
        }
    }

    @Override
    public boolean canGoBack() {
        EmbeddedWebFragment fragment = getCurrentFragment();
        if (fragment != null) {
            return fragment.canGoBack();
        }
        return false;
    }

    @Override
    public void reload() {
        EmbeddedWebFragment fragment = getCurrentFragment();
        if (fragment != null) {
            fragment.reload();
        }
    }

    public DataResult getCounters() {
        return counters;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        updateTabMode(newConfig);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.tabs_fragment, container, false);
        pager = view.findViewById(R.id.pager);
        if (pager != null) {
            // Keeps two pages on each side of the current one alive, so up to five page fragments
            // can exist at once.
            pager.setOffscreenPageLimit(2);
        }
        tabLayout = view.findViewById(R.id.tab_layout);
        if (tabLayout != null) {
            tabLayout.setTabTextColors(
                getResources().getColor(R.color.black_black_alpha),
                getResources().getColor(R.color.blue_pressed)
            );
            tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);
        }
        teaserView = view.findViewById(R.id.teaser);
        // The app bar shadow is turned off while tabs are shown and turned back on in
        // onDestroyView.
        ViewUtils.setAppBarElevated(getActivity(), false);
        // The view stays hidden until setCounters has built either the tabs or the teaser.
        view.setVisibility(View.INVISIBLE);
        return view;
    }

    @Override
    public void onDestroyView() {
        ViewUtils.setAppBarElevated(getActivity(), true);
        if (teaserView != null) {
            teaserView.buttonView.setOnClickListener(null);
        }
        pager = null;
        tabLayout = null;
        teaserView = null;
        adapter = null;
        // Clearing counters means the first setCounters after the view is recreated is never
        // skipped as equal to the old value.
        counters = null;
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();
        updateTabMode(getResources().getConfiguration());
    }

    public EmbeddedWebFragment getCurrentFragment() {
        if (adapter != null && pager != null) {
            // The cast assumes that every page comes from getItem, which creates
            // EmbeddedWebFragment; the result is null when the page is not in the map.
            return (EmbeddedWebFragment) adapter.getFragment(pager.getCurrentItem());
        }
        return null;
    }

    public final int getSelectedTab() {
        // Defaults to 0 when nothing has been stored; a stored negative value tells setCounters to
        // select the first tab that has a positive count.
        return getArguments().getInt("selectedTab", 0);
    }

    public boolean isFilterDisabled() {
        // Returning true keeps every tab in setCounters; a subclass that returns false keeps only
        // tabs that are enabled, have a positive count, or match the pending selection.
        return true;
    }

    public abstract TabItem[] getTabs();

    public final boolean hasEnabledTab(TabItem[] tabs) {
        for (TabItem tab : tabs) {
            if (tab.enabled) {
                return true;
            }
        }
        return false;
    }

    public final TabsAdapter createAdapter() {
        // The adapter writes into this fragment's own arguments bundle, which is what
        // getSelectedTab reads.
        return new TabsAdapter(getChildFragmentManager(), app, getArguments());
    }

    public void setCounters(DataResult counters) {
        final DataResult oldCounters = this.counters;
        // An equal value is ignored, but a null old value always goes through, including null
        // followed by null.
        if (oldCounters == null || !oldCounters.equals(counters)) {
            // If the view or any widget is missing, the counters are not stored, so a later call
            // with the same value still rebuilds.
            if (getView() != null && teaserView != null && pager != null && tabLayout != null) {
                this.counters = counters;
                final TabItem[] allTabs = getTabs();
                // The teaser appears only when counters are present, they ask for a teaser, and no
                // tab is enabled.
                if (this.counters == null || !this.counters.needsTeaser() || hasEnabledTab(allTabs)) {
                    teaserView.setVisibility(View.GONE);
                    int newPosition = pager.getCurrentItem();
                    int selectedTab = getSelectedTab();
                    List<TabItem> tabList = new ArrayList<>(allTabs.length);
                    for (TabItem tab : allTabs) {
                        if (counters == null) {
                            tabList.add(tab);
                        } else if (counters.containsKey(tab.counterKey) && SysUtils.firstNonNull(this.counters.get(tab.counterKey), 0) > 0) {
                            // For example, title "Inbox" with count 3 becomes "Inbox (3)".
                            TabItem item = new TabItem(tab.position, tab.counterKey, tab.title + " (" + this.counters.get(tab.counterKey) + ")", tab.url);
                            tabList.add(item);
                            // selectionPending makes the initial selection apply once per fragment
                            // instance, not on every counter update.
                            if (selectionPending && selectedTab < 0) {
                                newPosition = tabList.size() - 1;
                                selectionPending = false;
                            }
                        } else if (selectionPending && selectedTab == tab.position) {
                            tabList.add(tab);
                        } else if (isFilterDisabled()) {
                            tabList.add(tab);
                        } else if (tab.enabled) {
                            tabList.add(tab);
                        }
                        if (selectionPending && selectedTab == tab.position) {
                            // Converts the logical position to a pager index. For example, with
                            // tabs at positions 0, 1 and 2, a saved position of 1 and filtering
                            // off, tab 1 is the second entry, so newPosition is 1.
                            newPosition = tabList.size() - 1;
                            selectionPending = false;
                        }
                    }
                    // A new adapter is built on every rebuild, which replaces all page fragments.
                    adapter = createAdapter();
                    adapter.setTabs(tabList.toArray(new TabItem[0]));
                    pager.setAdapter(adapter);
                    // The adapter doubles as the page listener, so selections update the saved tab
                    // and log the tab's counterKey.
                    pager.setOnPageChangeListener(adapter);
                    tabLayout.setupWithViewPager(pager);
                    tabLayout.setVisibility(View.VISIBLE);
                    // Without a pending selection, this keeps the pager index that was current
                    // before the rebuild.
                    pager.setCurrentItem(newPosition);
                    updateTabMode(getResources().getConfiguration());
                    getView().setVisibility(View.VISIBLE);
                } else {
                    teaserView.setVisibility(View.VISIBLE);
                    getView().setVisibility(View.VISIBLE);
                }
            }
        }
    }

    // Tabs are fixed when all titles fit the screen width, scrollable otherwise
    private void updateTabMode(Configuration configuration) {
        // Nothing happens before the first rebuild, because adapter is null until then.
        if (adapter != null && tabLayout != null) {
            int characterCount = 0;
            for (int i = 0; i < adapter.getCount(); i++) {
                CharSequence charSequence = SysUtils.firstNonNull(adapter.getPageTitle(i), "");
                characterCount += charSequence.length();
            }
            Resources resources = getResources();
            // Converts dp to pixels; for example, 360 dp at density 2 gives 720 px.
            float screenWidth = configuration.screenWidthDp * resources.getDisplayMetrics().density;
            // Estimates width as a fixed amount per tab plus an amount per title character; with 3
            // tabs, 30 characters, and offsets of 32 px and 10 px, that gives 96 + 300 = 396 px,
            // which is less than 720, so the tabs are fixed.
            float tabWidth = adapter.getCount() * resources.getDimensionPixelOffset(R.dimen.tab_indicator_height)
                + characterCount * resources.getDimensionPixelOffset(R.dimen.tab_indicator_width);
            tabLayout.setTabMode(screenWidth > tabWidth ? TabLayout.MODE_FIXED : TabLayout.MODE_SCROLLABLE);
        }
    }

}
