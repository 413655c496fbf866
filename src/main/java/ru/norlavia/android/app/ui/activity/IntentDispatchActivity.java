/*
 * Routes incoming VIEW intents to app screens and then closes, since dispatchIntent returns true
 * on every path. http and https links on the site's host or its subdomains go to
 * NavigationUtils.handleUrl, and android-app links for this package whose path starts with /http
 * are rebuilt into an https URL first. Anything else is logged and opens the home screen, and
 * onCreate and onNewIntent both run the same dispatch.
 */
package ru.norlavia.android.app.ui.activity;

import app.di.AppComponent;
import app.analytics.AnalyticsLogger;
import app.deeplink.DeepLinkRouter;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import java.util.Locale;

import ru.norlavia.android.app.App;
import ru.norlavia.android.app.R;
import ru.norlavia.android.app.util.NavigationUtils;
import ru.norlavia.android.app.util.StringUtils;
import ru.norlavia.android.app.util.SysUtils;

/**
 * Обработчик диплинков.
 */

public class IntentDispatchActivity extends AppCompatActivity {

    public static final String TAG = "IntentDispatchActivity";

    public final AppComponent appComponent = App.getInstance().getComponent();
    public final DeepLinkRouter navigator = appComponent.getDeepLinkRouter();
    public final AnalyticsLogger analytics = appComponent.getAnalyticsLogger();

    public static Intent newIntent(Context context, Uri uri) {
        return new Intent(context, IntentDispatchActivity.class)
            .setAction(Intent.ACTION_VIEW).setData(uri);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // dispatchIntent returns true in every branch, so this activity always finishes after one
        // dispatch.
        if (dispatchIntent(getIntent())) {
            finish();
        }
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (dispatchIntent(intent)) {
            finish();
        }
    }

    public final boolean dispatchIntent(Intent intent) {
        Uri uri = intent.getData();
        if (Intent.ACTION_VIEW.equals(intent.getAction()) && uri != null) {
            String scheme = uri.getScheme();
            // A null host becomes "" and matches neither branch; lowercasing with Locale.ENGLISH
            // keeps the comparison independent of the device locale.
            String host = SysUtils.firstNonNull(uri.getHost(), "").toLowerCase(Locale.ENGLISH);
            // Both the bare host and any subdomain are accepted, but only over http or https.
            if ((host.equals("classifieds.example") || host.endsWith(".classifieds.example"))
                && ("http".equals(scheme) || "https".equals(scheme))) {
                String url = uri.toString();
                analytics.trackNavigationEvent(R.string.stat_nav_deep_link, url, 1L);
                if (NavigationUtils.handleUrl(this, url, null)) {
                    NavigationUtils.startIntent(this, navigator.webIntentWithReferer(url, null));
                }
            } else if ("android-app".equals(scheme)
                && "ru.norlavia.android.app".replace(".debug","").equals(uri.getHost())
                && uri.getPath() != null && uri.getPath().startsWith("/http")) {
                analytics.trackNavigationEvent(R.string.stat_nav_deep_link, uri.toString(), 1L);
                String url = "https://" + SysUtils.firstNonNull(uri.getEncodedPath(), "")
                    .replaceAll("^/https?/", "") +
                    (StringUtils.isEmpty(uri.getEncodedQuery()) ? "" : "?" + uri.getEncodedQuery());
                if (NavigationUtils.handleUrl(this, url, null)) {
                    NavigationUtils.startIntent(this, navigator.webIntentWithReferer(url, null));
                }
            } else {
                SysUtils.logError(TAG, "Unknown intent data " + intent.getDataString(), null);
                openFallback();
            }
        } else {
            SysUtils.logError(TAG, "Unknown intent action " + intent.getAction() + " data " + intent.getDataString(), null);
            openFallback();
        }
        return true;
    }

    public final void openFallback() {
        NavigationUtils.startIntent(this, navigator.homeIntent());
    }

}
