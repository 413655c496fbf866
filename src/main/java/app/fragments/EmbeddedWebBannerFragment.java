/*
 * Adds a last-search banner to the parent of the fragment's container, shown only when search
 * history holds both a last URL and a title and the screen is more than 400 dp tall. While it is
 * shown, the refresh layout gets bottom padding equal to the banner height. Visibility is
 * re-checked on resume and on configuration change, and the banner is removed when the view is
 * destroyed.
 */
package app.fragments;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import app.prefs.SearchHistory;

import ru.norlavia.android.app.R;
import ru.norlavia.android.app.ui.common.fragment.EmbeddedWebFragment;
import ru.norlavia.android.app.util.StringUtils;

public class EmbeddedWebBannerFragment
    extends EmbeddedWebFragment
{

    /**
     * Both stay null when no suitable parent was found, which turns visibility updates into
     * no-ops.
     */
    public ViewGroup bannerContainer;
    public View bannerView;

    public EmbeddedWebBannerFragment() {
    }

    /**
     * Stores url, referer and cookies as fragment arguments so they survive recreation, which goes
     * through the empty constructor.
     */
    public EmbeddedWebBannerFragment(String url, Bundle cookies, String referer) {
        final Bundle bundle = new Bundle();
        bundle.putString("url", url);
        bundle.putString("referer", referer);
        bundle.putBundle("cookies", cookies);
        setArguments(bundle);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        updateBannerVisibility();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = super.onCreateView(inflater, container, savedInstanceState);
        // The base view is created first; the banner goes into the parent of container, not into
        // the returned view.
        attachBanner(container, inflater);
        return view;
    }

    @Override
    public void onDestroyView() {
        // Removed before the superclass tears down the view so the banner is not left behind in
        // the shared parent.
        detachBanner();
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();
        updateBannerVisibility();
    }

    public final void attachBanner(ViewGroup container, LayoutInflater inflater) {
        if (container == null || inflater == null) {
            return;
        }
        final ViewParent parent = container.getParent();

        // Only these two parent types are accepted; any other parent, or a null container or
        // inflater, leaves the fragment without a banner.
        if (!(parent instanceof CoordinatorLayout) && !(parent instanceof FrameLayout)) {
            return;
        }

        bannerContainer = (ViewGroup) parent;
        // Inflated with attachToRoot false to get the parent's layout params, then added
        // explicitly and kept hidden until updateBannerVisibility decides.
        bannerView = inflater.inflate(R.layout.layout_lastsearch, bannerContainer, false);
        bannerView.setVisibility(View.GONE);
        bannerContainer.addView(bannerView);
    }

    public final void detachBanner() {
        if (bannerContainer != null && bannerView != null) {
            bannerContainer.removeView(bannerView);
            // Clearing both fields makes updateBannerVisibility and the posted padding tasks skip
            // their work after detach.
            bannerView = null;
            bannerContainer = null;
        }
    }

    public final void updateBannerVisibility() {
        if (bannerView == null) {
            return;
        }
        final SearchHistory history = container.getSearchHistoryFactory().getCurrent();

        final String url = history.getLastSearchUrl();
        final String title = history.getLastSearchTitle();
        final Configuration config = bannerView.getResources().getConfiguration();
        // Example: a 400 dp tall screen, or an empty url or title, hides the banner; 401 dp with
        // both strings set shows it.
        if (config.screenHeightDp > 400 && !StringUtils.isEmpty(url) && !StringUtils.isEmpty(title)) {
            ((TextView) bannerView.findViewById(R.id.lastsearch_title)).setText(getString(R.string.lastsearch_title, title));
            final View moveView = bannerView.findViewById(R.id.lastsearch_btn);
            moveView.setOnClickListener(v -> {
                tracker.trackActionEvent(R.string.stat_action_lastsearch_browser_url_tap,
                        url + " " + title, 1L);
                startActivity(navigator.dirIntent(url, "https://www.classifieds.example"));
            });
            bannerView.setVisibility(View.VISIBLE);

            if (refreshLayout != null) {
                // поднимаем PTR-виджет над баннером
                refreshLayout.post(() -> {
                    if (refreshLayout == null || bannerView == null) {
                        return;
                    }
                    refreshLayout.setPadding(refreshLayout.getPaddingLeft(), refreshLayout.getPaddingTop(),
                            refreshLayout.getPaddingRight(), bannerView.getHeight());
                });
            }
        } else {
            bannerView.setVisibility(View.GONE);

            if (refreshLayout != null) {
                // Resets the bottom padding to 0 so no room is reserved for the hidden banner.
                refreshLayout.post(() -> {
                    if (refreshLayout == null || bannerView == null) {
                        return;
                    }
                    refreshLayout.setPadding(refreshLayout.getPaddingLeft(), refreshLayout.getPaddingTop(),
                            refreshLayout.getPaddingRight(), 0);
                });
            }
        }
    }

}
