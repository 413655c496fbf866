/*
 * Shows embedded web pages as tabs whose titles carry counts taken from a DataResult. The view is
 * inflated invisible. setCounters builds the tab list from getTabs() and the counters, picks the
 * starting tab, wires a new TabPagerAdapter to the ViewPager and TabLayout, and then reveals the
 * view, or shows only the teaser. Reload and back navigation go to the EmbeddedWebFragment on the
 * current page. The selected tab id is kept in the fragment arguments: the adapter writes it on
 * every page change and setCounters reads it back.
 */
package ru.norlavia.android.app.ui.common.fragment;

import android.annotation.TargetApi;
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

import app.norlavia.ViewUtils;
import data.DataResult;

import ru.norlavia.android.app.App;
import ru.norlavia.android.app.R;
import ru.norlavia.android.app.ui.view.TeaserView;
import ru.norlavia.android.app.util.SysUtils;
import ru.norlavia.android.app.util.NavigationUtils;

public abstract class AbstractCountedWebPagerFragment extends BaseFragment implements Reloadable, BackNavigable {

  @Nullable
  public ViewPager viewPager;

  @Nullable
  public TabLayout tabLayout;

  @Nullable
  public TeaserView teaserView;

  @Nullable
  public TabPagerAdapter pagerAdapter;

  @Nullable
  public DataResult counters;

  /**
   * Stays true until setCounters has picked a starting tab. Only shown code sets it to false, so
   * every later rebuild keeps the pager's current index instead.
   */
  public boolean selectionPending = true;

  @NonNull
  public final View.OnClickListener teaserClickListener = this::onTeaserClick;

  @Override
  public void reload() {
    EmbeddedWebFragment currentFragment = getCurrentFragment();
    if (currentFragment != null) {
      currentFragment.reload();
    }
  }

  @Override
  public boolean canGoBack() {
    EmbeddedWebFragment currentFragment = getCurrentFragment();
    return currentFragment != null && currentFragment.canGoBack();
  }

  @Override
  public void goBack() {
    EmbeddedWebFragment currentFragment = getCurrentFragment();
    if (currentFragment != null) {
      currentFragment.goBack();
    }
  }

  @Nullable
  public DataResult getCounters() {
    return counters;
  }

  /**
   * Returns null before setCounters has built an adapter, after onDestroyView, or when the page at
   * the current index is not tracked by the adapter.
   */
  public EmbeddedWebFragment getCurrentFragment() {
    if (pagerAdapter != null && viewPager != null) {
      return (EmbeddedWebFragment) pagerAdapter.getFragment(viewPager.getCurrentItem());
    } else {
      return null;
    }
  }

  /**
   * Reads the tab id that the adapter's onPageSelected stores in the same arguments Bundle,
   * defaulting to 0. A negative value makes setCounters start on the first tab that has a count.
   * The fragment must have arguments.
   */
  public final int getSelectedTab() {
    return getArguments().getInt("selectedTab", 0);
  }

  // Fixed tabs when all titles fit into the screen width, scrollable otherwise
  public final void updateTabMode(Configuration configuration) {
    if (pagerAdapter != null && tabLayout != null) {
      int tabsTextLength = 0;
      for (int i = 0; i < pagerAdapter.getCount(); i++) {
        CharSequence title = SysUtils.firstNonNull(pagerAdapter.getPageTitle(i), "");
        tabsTextLength += title.length();
      }
      Resources resources = getResources();
      float density = resources.getDisplayMetrics().density;
      float widthPx = configuration.screenWidthDp * density;
      // Example: three tabs with 30 title characters in total, a character width of 20 px and a
      // padding of 40 px need 30*20 + 3*40 = 720 px. A 360 dp screen at density 2 is also 720 px,
      // which is not greater, so the tabs scroll.
      float tabMinWidthPx = tabsTextLength * resources.getDimensionPixelOffset(R.dimen.average_tab_character_width)
        + pagerAdapter.getCount() * resources.getDimensionPixelOffset(R.dimen.average_padding_width);

      tabLayout.setTabMode(widthPx > tabMinWidthPx ? TabLayout.MODE_FIXED : TabLayout.MODE_SCROLLABLE);
    }
  }

  /**
   * Returning false makes setCounters drop tabs without a count unless they are primary or are the
   * pending selection.
   */
  public boolean isShowAllTabs() {
    return true;
  }

  public final boolean containsPrimary(TabItem[] tabs) {
    for (TabItem tab : tabs) {
      if (tab.primary) {
        return true;
      }
    }
    return false;
  }

  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
    updateTabMode(newConfig);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.fragment_counted_web_pager, container, false);

    viewPager = view.findViewById(R.id.pager);
    if (viewPager != null) {
      // Keeps up to two pages on each side of the current one instantiated, so their web fragments
      // are not recreated when a nearby tab is selected.
      viewPager.setOffscreenPageLimit(2);
    }

    tabLayout = view.findViewById(R.id.tabs);
    if (tabLayout != null) {
      tabLayout.setTabTextColors(
        getResources().getColor(R.color.link),
        getResources().getColor(R.color.accent));
      tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);
    }
    teaserView = view.findViewById(R.id.teaser);
    if (teaserView != null) {
      teaserView.buttonView.setOnClickListener(this::onTeaserClick);
    }

    // The app bar is drawn flat while this view exists; onDestroyView turns the elevation back on.
    ViewUtils.setAppBarElevated(getActivity(), false);

    // The view stays hidden until setCounters has built the tabs or shown the teaser.
    view.setVisibility(View.INVISIBLE);

    return view;
  }

  @Override
  public void onDestroyView() {
    ViewUtils.setAppBarElevated(getActivity(), true);

    if (teaserView != null) {
      teaserView.buttonView.setOnClickListener(null);
    }

    viewPager = null;
    tabLayout = null;
    teaserView = null;
    pagerAdapter = null;
    // Clearing counters means the first setCounters call on a new view always rebuilds, even when
    // the counters are equal to the earlier ones.
    counters = null;

    super.onDestroyView();
  }

  @Override
  public void onResume() {
    super.onResume();
    updateTabMode(getResources().getConfiguration());
  }

  @TargetApi(17)
  @NonNull
  public final TabPagerAdapter createAdapter() {
    // The adapter gets this fragment's own arguments Bundle, so the tab ids it records are the
    // ones getSelectedTab reads.
    return new TabPagerAdapter(getChildFragmentManager(), app, getArguments());
  }

  public abstract TabItem[] getTabs();

  private void onTeaserClick(View view) {
    goBack();
  }

  public void setCounters(DataResult counters) {
    // Equal counters skip the rebuild. The view check comes before the assignment, so counters
    // that arrive while there is no view are not stored, and the next call tries again.
    if (this.counters == null || !this.counters.equals(counters)) {
      if (getView() == null || teaserView == null || viewPager == null || tabLayout == null) {
        return;
      }

      this.counters = counters;
      TabItem[] tabs = getTabs();

      // No counts and no primary tab: only the teaser is shown, and the root view is made visible
      // before the return.
      if (this.counters != null && this.counters.needsTeaser() && !containsPrimary(tabs)) {
        teaserView.setVisibility(View.VISIBLE);
        getView().setVisibility(View.VISIBLE);
        return;
      } else {
        teaserView.setVisibility(View.GONE);
      }

      // Starts from the pager's current index, so a rebuild with no pending selection stays on the
      // same position, even if the tab list has changed.
      int currentTab = viewPager.getCurrentItem();
      int selectedTab = getSelectedTab();

      // Tabs with a positive counter get the count appended to their title
      List<TabItem> tabItems = new ArrayList<>(tabs.length);
      // Example: tabs A (id 1, key "a") and B (id 2, key "b"), counters a=0 and b=3, stored id -1.
      // A has no count and is kept as "A" at index 0; B becomes "B (3)" at index 1 and, with the
      // negative id, becomes the starting tab.
      for (TabItem tabItem : tabs) {
        if (counters == null) {
          tabItems.add(tabItem);
        } else {
          if (counters.containsKey(tabItem.counterKey)
            && SysUtils.firstNonNull(counters.get(tabItem.counterKey), 0) > 0) {

            // The titled copy is built with the four-argument constructor, so its primary flag is
            // false.
            tabItems.add(
              new TabItem(
                tabItem.tabId,
                tabItem.counterKey,
                tabItem.title + " (" + counters.get(tabItem.counterKey) + ")",
                tabItem.url
              )
            );

            if (selectionPending && selectedTab < 0) {
              currentTab = tabItems.size() - 1;
              selectionPending = false;
            }

          } else {
            // A tab without a count is kept if it is the pending selection or a primary tab. With
            // isShowAllTabs() true, every such tab is kept.
            if (selectionPending && selectedTab == tabItem.tabId) {
              tabItems.add(tabItem);
            } else if (isShowAllTabs()) {
              tabItems.add(tabItem);
            } else {
              if (tabItem.primary) {
                tabItems.add(tabItem);
              }
            }
          }
        }

        // Runs for every tab, counted or not. It matches the stored id against the tab's id and
        // uses the tab's index in the rebuilt list.
        if (selectionPending && selectedTab == tabItem.tabId) {
          currentTab = tabItems.size() - 1;
          selectionPending = false;
        }
      }

      // Each rebuild creates a new adapter. Registering it as the page listener makes it record
      // the selected tab and log analytics.
      pagerAdapter = createAdapter();
      pagerAdapter.setTabs(tabItems.toArray(new TabItem[0]));
      viewPager.setAdapter(pagerAdapter);
      viewPager.setOnPageChangeListener(pagerAdapter);
      tabLayout.setupWithViewPager(viewPager);
      tabLayout.setVisibility(View.VISIBLE);
      // The current item is set after setupWithViewPager, so the tab strip shows the same
      // selection.
      viewPager.setCurrentItem(currentTab);

      updateTabMode(getResources().getConfiguration());

      getView().setVisibility(View.VISIBLE);
    }
  }

  /**
   * tabId is compared with the stored selection, counterKey is looked up in the counters and also
   * names the analytics event, and url is the page the tab loads.
   */
  public static class TabItem {
    public final int tabId;
    public final String counterKey;
    public final String title;
    public final String url;

    public final boolean primary;

    public TabItem(int tabId, String counterKey, String title, String url) {
      this(tabId, counterKey, title, url, false);
    }

    public TabItem(int tabId, String counterKey, String title, String url, boolean primary) {
      this.tabId = tabId;
      this.counterKey = counterKey;
      this.title = title;
      this.url = url;
      this.primary = primary;
    }
  }

  /**
   * Keeps the live page fragments by position in a SparseArray, because FragmentStatePagerAdapter
   * does not expose them. Entries are added in getItem and in instantiateItem, which also covers
   * fragments restored from saved state, and are removed in destroyItem.
   */
  public static class TabPagerAdapter extends FragmentStatePagerAdapter implements ViewPager.OnPageChangeListener {

    public final App app;
    public final Bundle arguments;

    public final SparseArray<Fragment> fragments = new SparseArray<>();

    public TabItem[] tabs = new TabItem[0];

    public TabPagerAdapter(FragmentManager fm, App app, Bundle arguments) {
      super(fm);
      this.app = app;
      this.arguments = arguments;
    }

    public Fragment getFragment(int position) {
      return fragments.get(position);
    }

    public void setTabs(TabItem[] tabs) {
      this.tabs = tabs;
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
      // Each page is a new EmbeddedWebFragment for the tab's URL, with parameters built for the
      // app context.
      Fragment fragment = EmbeddedWebFragment.newInstance(tabs[position].url, NavigationUtils.buildParamsForContext(app), null);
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
      fragments.put(position, fragment);
      return fragment;
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
      // Writes into the fragment's arguments Bundle, so the selection is still there on the next
      // setCounters call.
      arguments.putInt("selectedTab", tabs[position].tabId);
      app.getComponent().getAnalyticsLogger().logCustomEvent(tabs[position].counterKey, new Bundle());
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }
  }
}
