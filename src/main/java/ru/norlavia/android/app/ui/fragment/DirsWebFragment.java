/*
 * Shows directories in an embedded web page and overlays the same last-search plate on the view's
 * parent, which opens the remembered search. While the plate is visible, refreshLayout gets bottom
 * padding equal to the plate's height; the padding is set back to zero when the plate is hidden.
 * The plate is rechecked on resume and on configuration changes, and is hidden when the screen
 * height is 400dp or less. URL, referer and cookies arrive through the arguments bundle.
 */
package ru.norlavia.android.app.ui.fragment;

import android.annotation.SuppressLint;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.coordinatorlayout.widget.CoordinatorLayout;

import app.prefs.SearchHistory;

import ru.norlavia.android.app.R;
import ru.norlavia.android.app.ui.common.fragment.EmbeddedWebFragment;
import ru.norlavia.android.app.util.StringUtils;

/**
 * The directories selection web view.
 */
public class DirsWebFragment extends EmbeddedWebFragment {

  @Nullable public ViewGroup plateContainer;
  @Nullable public View lastSearchPlate;

  /**
   * Stores url, referer and cookies as arguments, so a fragment re-created through the no-argument
   * constructor below still gets them.
   */
  @SuppressLint("ValidFragment")
  public DirsWebFragment(String url, Bundle jsCookies, String referer) {
    Bundle args = new Bundle();
    args.putString("url", url);
    args.putString("referer", referer);
    args.putBundle("cookies", jsCookies);
    setArguments(args);
  }

  public DirsWebFragment() {
  }

  private void onLastSearchContinue(String url, String title, View v) {
    String message = url + " " + title;
    tracker.trackActionEvent(R.string.ga_action_last_search_continue, message, 1L);

    startActivity(navigator.dirIntent(url, "https://www.classifieds.example"));
  }

  /**
   * Uses the plate's measured height, which is known only after layout; for that reason
   * updateLastSearchPlate posts this call rather than running it directly.
   */
  private void padForPlate() {
    if (refreshLayout != null && lastSearchPlate != null) {
      refreshLayout.setPadding(
        refreshLayout.getPaddingLeft(),
        refreshLayout.getPaddingTop(),
        refreshLayout.getPaddingRight(),
        lastSearchPlate.getHeight()
      );
    }
  }

  private void unpadForPlate() {
    if (refreshLayout != null && lastSearchPlate != null) {
      refreshLayout.setPadding(
        refreshLayout.getPaddingLeft(),
        refreshLayout.getPaddingTop(),
        refreshLayout.getPaddingRight(),
        0
      );
    }
  }

  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
    updateLastSearchPlate();
  }

  @Override
  public void onResume() {
    super.onResume();
    updateLastSearchPlate();
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View root = super.onCreateView(inflater, container, savedInstanceState);
    addLastSearchPlate(container, inflater);
    return root;
  }

  @Override
  public void onDestroyView() {
    removeLastSearchPlate();
    super.onDestroyView();
  }

  public final void addLastSearchPlate(ViewGroup content, LayoutInflater inflater) {
    // A null container or inflater is tolerated and leaves no plate, so the fields stay null.
    if (content != null && inflater != null) {
      ViewParent parent = content.getParent();

      if (parent instanceof CoordinatorLayout || parent instanceof FrameLayout) {
        plateContainer = (ViewGroup) parent;
        lastSearchPlate = inflater.inflate(R.layout.view_last_search_plate, plateContainer, false);
        lastSearchPlate.setVisibility(View.GONE);
        plateContainer.addView(lastSearchPlate);
      }
    }
  }

  public final void removeLastSearchPlate() {
    if (plateContainer != null && lastSearchPlate != null) {
      plateContainer.removeView(lastSearchPlate);

      lastSearchPlate = null;
      plateContainer = null;
    }
  }

  public final void updateLastSearchPlate() {
    if (lastSearchPlate != null) {
      SearchHistory search = container.getSearchHistoryFactory().getCurrent();

      final String url = search.getLastSearchUrl();
      final String title = search.getLastSearchTitle();

      /*
        Do not show last search plate on low resolutions.
      */

      if (lastSearchPlate.getResources().getConfiguration().screenHeightDp <= 400 //dp
         || StringUtils.isEmpty(url) || StringUtils.isEmpty(title)) {
        lastSearchPlate.setVisibility(View.GONE);
        if (refreshLayout != null) {
          // Posted so the padding changes after the visibility change. It also sets the bottom
          // padding to zero when no plate padding was ever added.
          refreshLayout.post(this::unpadForPlate);
        }
      } else {
        ((TextView) lastSearchPlate.findViewById(R.id.plate_message)).setText(getString(R.string.message_last_search, title));

        View action = lastSearchPlate.findViewById(R.id.plate_action);
        action.setOnClickListener(view -> onLastSearchContinue(url, title, view));

        lastSearchPlate.setVisibility(View.VISIBLE);
        if (refreshLayout != null) {
          // Posted so the plate's height is read after it has been laid out as visible.
          refreshLayout.post(this::padForPlate);
        }
      }
    }
  }
}
