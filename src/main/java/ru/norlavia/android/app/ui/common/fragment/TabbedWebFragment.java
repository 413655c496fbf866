/*
 * Shows a set of web pages as swipeable tabs. The fragment arguments supply parallel "titles" and
 * "urls" arrays and a "selected_item" index, and each tab is an EmbeddedWebFragment owned by the
 * child fragment manager. TabsAdapter keeps a map from position to each page that currently
 * exists, so back navigation and reload can be passed on to the page on screen.
 */
package ru.norlavia.android.app.ui.common.fragment;

import android.os.Bundle;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import ru.norlavia.android.app.R;
import ru.norlavia.android.app.util.NavigationUtils;

public class TabbedWebFragment extends BaseFragment implements BackNavigable, Reloadable {

    public ViewPager pager;

    public static String[] titlesOf(TabbedWebFragment fragment) {
        return fragment.getTitles();
    }

    public static String[] urlsOf(TabbedWebFragment fragment) {
        return fragment.getUrls();
    }

    @Override
    public void goBack() {
        EmbeddedWebFragment fragment = getCurrentPage();
        if (fragment != null) {
            fragment.goBack();
        }
    }

    @Override
    public boolean canGoBack() {
        // False when no page exists yet at the current position, as well as when that page has no
        // history.
        EmbeddedWebFragment fragment = getCurrentPage();
        return fragment != null && fragment.canGoBack();
    }

    @Override
    public void reload() {
        EmbeddedWebFragment fragment = getCurrentPage();
        if (fragment != null) {
            fragment.reload();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle state) {
        View view = inflater.inflate(R.layout.fragment_tabbed_web, container, false);
        pager = view.findViewById(R.id.pager);
        // Keeps up to three pages on each side alive, so switching between nearby tabs keeps their
        // loaded page and history instead of recreating them.
        pager.setOffscreenPageLimit(3);
        pager.setAdapter(createAdapter());

        TabLayout tabs = view.findViewById(R.id.tabs);
        tabs.setupWithViewPager(pager);

        // Only done on a fresh start. After recreation the pager restores its own position from
        // saved state, and forcing the argument index here would override the tab the user was on.
        if (state == null) {
            pager.setCurrentItem(getSelectedItem());
        }

        return view;
    }

    public EmbeddedWebFragment getCurrentPage() {
        // Returns null when the current position is not in the map. It needs onCreateView to have
        // set pager first.
        return (EmbeddedWebFragment) ((TabsAdapter) pager.getAdapter()).getFragment(pager.getCurrentItem());
    }

    public final int getSelectedItem() {
        // getArguments() must be non-null, and a missing key yields 0, which is the first tab.
        return getArguments().getInt("selected_item");
    }

    public final String[] getTitles() {
        return getArguments().getStringArray("titles");
    }

    public final String[] getUrls() {
        return getArguments().getStringArray("urls");
    }

    public final TabsAdapter createAdapter() {
        return new TabsAdapter(getChildFragmentManager());
    }

    public class TabsAdapter extends FragmentStatePagerAdapter {

        /**
         * Holds only the pages between instantiateItem and destroyItem, keyed by position.
         */
        public final SparseArray fragments = new SparseArray(2);

        public TabsAdapter(FragmentManager fm) {
            super(fm);
        }

        public Fragment getFragment(int index) {
            return (Fragment) fragments.get(index);
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            super.destroyItem(container, position, object);
            fragments.remove(position);
        }

        @Override
        public int getCount() {
            // The length of titles sets the count, so urls needs at least as many entries or
            // getItem indexes past its end.
            return titlesOf(TabbedWebFragment.this).length;
        }

        @Override
        public Fragment getItem(int position) {
            // Called only for pages without saved state. Each new page gets the url at the same
            // position and parameters built from the app.
            EmbeddedWebFragment fragment = EmbeddedWebFragment.newInstance(urlsOf(TabbedWebFragment.this)[position],
                    NavigationUtils.buildParamsForContext(TabbedWebFragment.this.app), null);
            fragments.put(position, fragment);
            return fragment;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return titlesOf(TabbedWebFragment.this)[position];
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // The page is recorded here as well as in getItem because the superclass can return a
            // fragment restored by the fragment manager without calling getItem. Without this,
            // that page would be missing from the map.
            Fragment fragment = (Fragment) super.instantiateItem(container, position);
            fragments.put(position, fragment);
            return fragment;
        }
    }
}
