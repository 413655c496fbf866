/*
 * Shows a captcha check page in the shared WebView activity and closes as soon as navigation
 * leaves the verification flow.
 */
package ru.norlavia.android.app.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.webkit.WebView;

public class VerifyCaptchaActivity extends WebViewActivity {

    public static Intent createWebIntent(Context context, String url, String referer) {
        return WebViewActivity.putUrlExtras(new Intent(context, VerifyCaptchaActivity.class), url, referer);
    }

    @Override
    public boolean shouldOverrideUrl(WebView view, String url) {
        // Any URL containing "/verify" stays here. Otherwise the base rule decides, and if the
        // base rule declines the URL this screen finishes whether or not it has history.
        if (url.contains("/verify")) {
            return true;
        }
        if (super.shouldOverrideUrl(view, url)) {
            return true;
        }

        finish();
        return false;
    }
}
