/*
 * Hosts one full-screen WebView that is built in code each time the view is created and serves as
 * the fragment's whole view. Pause and resume are forwarded to the WebView. It is torn down in
 * both onDestroyView and onDestroy. getWebView returns the WebView only between onCreateView and
 * onDestroyView, so callers get null outside that window.
 */
package ru.norlavia.android.app.ui.common.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import ru.norlavia.android.app.R;
import ru.norlavia.android.app.ui.common.view.webview.WebView;

public class PlainWebFragment extends BaseFragment {

    public WebView webView;
    public boolean webViewReady;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Tears down any WebView left from an earlier view creation before building a new one, so
        // two instances never coexist.
        destroyWebView();
        webView = new WebView(getActivity());
        // A fixed id lets the framework save and restore the WebView's view state and lets it be
        // found by R.id.web_view.
        webView.setId(R.id.web_view);
        webView.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        ));
        webViewReady = true;
        return webView;
    }

    @Override
    public void onPause() {
        super.onPause();
        if (webView != null) {
            // Pauses the WebView's own processing, such as timers and media, after the fragment
            // pauses.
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

    @Override
    public void onDestroy() {
        // destroyWebView is idempotent because of its null check, so calling it here after
        // onDestroyView is harmless.
        destroyWebView();
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        // Cleared first so getWebView returns null during and after teardown.
        webViewReady = false;
        destroyWebView();
        super.onDestroyView();
    }

    /**
     * Stops loading, clears form data, animations and children, then destroys the WebView; the
     * field is set to null last so any later call does nothing. Being final, subclasses cannot
     * change the teardown.
     */
    public final void destroyWebView() {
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
        // Returns null outside the window between onCreateView and onDestroyView, even if the
        // field is not yet null.
        return webViewReady ? webView : null;
    }

}
