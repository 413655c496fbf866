/*
 * Web screen whose shouldOverrideUrl returns true for every URL, so no link is routed elsewhere;
 * createWebIntent only adds the URL and referer extras.
 */
package ru.norlavia.android.app.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.webkit.WebView;

public class EmailConfirmationActivity extends WebViewActivity {

    public static Intent createWebIntent(Context context, String url, String referer) {
        return WebViewActivity.putUrlExtras(new Intent(context, EmailConfirmationActivity.class), url, referer);
    }

    @Override
    public boolean shouldOverrideUrl(WebView view, String url) {
        return true;
    }

}
