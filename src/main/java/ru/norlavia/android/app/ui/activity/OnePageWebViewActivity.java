package ru.norlavia.android.app.ui.activity;

import android.text.TextUtils;
import android.webkit.WebView;

import ru.norlavia.android.app.util.NavigationUtils;

/**
 * WebViewActivity с бэкстеком на 1 страницу веб.
 */
public class OnePageWebViewActivity extends WebViewActivity {

    @Override
    public boolean shouldOverrideUrl(WebView view, String url) {
        // URLs other than the starting one leave this screen. super decides whether they open as a
        // new web screen with the current page as referer.
        if (TextUtils.equals(url, getIntentUrl())) {
            // показываем текущую страницу
            return true;
        } else if (super.shouldOverrideUrl(view, url)) {
            NavigationUtils.startIntent(this, appComponent.getDeepLinkRouter().webIntentWithReferer(url, view.getUrl()));
        }
        // переход наружу, закрываем текущий чтобы не было бэкстека
        finishIfNoHistory();
        return false;
    }

}
