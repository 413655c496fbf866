/*
 * Hosts one WebView as the fragment's entire view, building a new one in onCreateView and
 * destroying it when the view or the fragment is destroyed. The webViewCreated flag makes
 * getWebView return null between onDestroyView and the next onCreateView. Pause and resume are
 * passed on to the WebView while it exists.
 */
package ru.norlavia.android.app.ui.common.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;

import ru.norlavia.android.app.R;
import ru.norlavia.android.app.ui.common.view.webview.WebView;

public class WebViewFragment extends BaseFragment {

  public WebView webView;

  public boolean webViewCreated;

  /**
   * Stops loading, clears form data, animation and children, destroys the view, then nulls the
   * field, so a second call from onDestroy after onDestroyView does nothing.
   */
  public final void releaseWebView() {
    if (webView != null) {
      webView.stopLoading();
      webView.clearFormData();
      webView.clearAnimation();
      webView.clearDisappearingChildren();
      webView.destroyDrawingCache();
      webView.removeAllViews();
      webView.destroy();
      webView = null;
    }
  }

  @Nullable
  public WebView getWebView() {
    return webViewCreated ? webView : null;
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // A WebView left over from an earlier view is destroyed before the new one replaces it.
    releaseWebView();
    webView = new WebView(getActivity());
    webView.setId(R.id.web_view);
    webViewCreated = true;
    return webView;
  }

  @Override
  public void onDestroy() {
    releaseWebView();
    super.onDestroy();
  }

  @Override
  public void onDestroyView() {
    // Cleared before the release, so getWebView returns null from the start of teardown.
    webViewCreated = false;
    releaseWebView();
    super.onDestroyView();
  }

  @Override
  public void onPause() {
    super.onPause();
    if (webView != null) {
      webView.onPause();
    }
  }

  @Override
  public void onResume() {
    if (webView != null) {
      webView.onResume();
    }
    super.onResume();
  }
}
