/*
 * Shows tabs of embedded web pages whose titles and URLs come from the "titles" and "urls" arrays
 * in the fragment arguments. The pager opens on "selected_item" only when the view is created
 * fresh. Reload and back navigation go to the EmbeddedWebFragment at the current position, which
 * is looked up in the adapter's SparseArray of live page fragments.
 */
package ru.norlavia.android.app.ui.common.fragment;

import android.annotation.TargetApi;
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

public class WebPagerFragment extends BaseFragment implements Reloadable, BackNavigable {

  public ViewPager viewPager;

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

  /**
   * viewPager is used directly, so this needs onCreateView to have run. It returns null when the
   * current page is not tracked.
   */
  public EmbeddedWebFragment getCurrentFragment() {
    return (EmbeddedWebFragment) ((WebPagerAdapter) viewPager.getAdapter()).getFragment(viewPager.getCurrentItem());
  }

  public final int getSelectedItem() {
    // Bundle.getInt returns 0 when the key is missing, so the first tab is the default.
    return getArguments().getInt("selected_item");
  }

  public final String[] getTitles() {
    return getArguments().getStringArray("titles");
  }

  public final String[] getUrls() {
    return getArguments().getStringArray("urls");
  }

  @TargetApi(17)
  public final WebPagerAdapter createAdapter() {
    return new WebPagerAdapter(getChildFragmentManager());
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.fragment_web_pager, container, false);
    viewPager = view.findViewById(R.id.pager);
    viewPager.setOffscreenPageLimit(3);
    viewPager.setAdapter(createAdapter());

    TabLayout tabLayout = view.findViewById(R.id.tabs);
    tabLayout.setupWithViewPager(viewPager);

    // When the view is rebuilt from saved state, the stored item is not applied.
    if (savedInstanceState == null) {
      viewPager.setCurrentItem(getSelectedItem());
    }

    return view;
  }

  public class WebPagerAdapter extends FragmentStatePagerAdapter {

    /**
     * Filled by getItem and instantiateItem and cleared by destroyItem, so it holds only the pages
     * that currently exist.
     */
    public final SparseArray<Fragment> fragments = new SparseArray<>(2);

    public WebPagerAdapter(FragmentManager fm) {
      super(fm);
    }

    public Fragment getFragment(int position) {
      return fragments.get(position);
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
      super.destroyItem(container, position, object);
      fragments.remove(position);
    }

    @Override
    public int getCount() {
      // The number of pages follows the titles array. The urls array needs at least as many
      // entries, because getItem indexes it with the same position.
      return getTitles().length;
    }

    @Override
    public Fragment getItem(int position) {
      Fragment fragment = EmbeddedWebFragment.newInstance(getUrls()[position], NavigationUtils.buildParamsForContext(app), null);
      fragments.put(position, fragment);
      return fragment;
    }

    @Override
    public CharSequence getPageTitle(int position) {
      return getTitles()[position];
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
      Fragment fragment = (Fragment) super.instantiateItem(container, position);
      fragments.put(position, fragment);
      return fragment;
    }
  }
}
