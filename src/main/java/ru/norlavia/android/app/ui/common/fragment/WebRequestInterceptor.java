/*
 * Decides how the embedded WebView's GET requests are answered. Requests to listed tracker hosts
 * get a shared empty response, and the same URL is handed to a background worker together with the
 * page URL, user agent and cookies. URLs that match the favicon or an entry in RESOURCE_MAP are
 * served from bundled raw resources until a fixed cutoff time. Any other request returns null, so
 * the WebView loads it normally. A local broadcast receiver reloads the fragment's WebView when a
 * prefetch-change broadcast names its current URL; register and unregister must be called in pairs
 * around the fragment's lifetime.
 */
package ru.norlavia.android.app.ui.common.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.util.SparseArray;
import android.webkit.CookieManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.annotation.Nullable;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.util.concurrent.TimeUnit;

import app.analytics.AnalyticsLogger;
import app.log.Logger;
import app.log.ObjectUtils;
import app.prefetch.PageLoader;

import ru.norlavia.android.app.App;
import ru.norlavia.android.app.R;
import ru.norlavia.android.app.service.EmbeddedWebFragmentWorker;

public class WebRequestInterceptor {

    /**
     * A single shared instance whose stream holds zero bytes.
     */
    public static final WebResourceResponse EMPTY_RESPONSE = new WebResourceResponse("text/plain", "utf8", new ByteArrayInputStream(new byte[0]));
    public static final long MAX_CACHE_AGE_MS = TimeUnit.MINUTES.toMillis(50);
    public static final long MIN_CACHE_AGE_MS = TimeUnit.MINUTES.toMillis(1);
    public static final long SHORT_TIMEOUT_MS = TimeUnit.SECONDS.toMillis(5);
    /**
     * Each key is used as a raw resource id and each value as a URL substring to match.
     */
    public static final SparseArray RESOURCE_MAP = new SparseArray();
    public static boolean enabled = true;
    public static final Object LOCK = new Object();

    public final App app;
    public final LocalBroadcastManager broadcastManager;
    public final IntentFilter changeFilter = new IntentFilter("ru.norlavia.android.app.broadcast.PREFETCH_CHANGED");
    public final BroadcastReceiver changeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null && intent.hasExtra("ru.norlavia.android.app.extra.URL")) {
                WebView webView = fragment.getWebView();
                // Reloads only when the broadcast URL exactly matches the URL the WebView
                // currently shows.
                if (webView != null && ObjectUtils.equal(webView.getUrl(), intent.getStringExtra("ru.norlavia.android.app.extra.URL"))) {
                    webView.reload();
                }
            }
        }

    };

    public final EmbeddedWebFragment fragment;
    public final PageLoader pageLoader;

    public WebRequestInterceptor(App app, LocalBroadcastManager broadcastManager, PageLoader pageLoader, EmbeddedWebFragment fragment, AnalyticsLogger analytics) {
        this.app = app;
        this.broadcastManager = broadcastManager;
        this.pageLoader = pageLoader;
        this.fragment = fragment;
    }

    @Nullable
    public final WebResourceResponse loadLocalResource(WebView view, String url) {
        // Local resources are only served until a fixed expiration date
        long expirationDate = TimeUnit.DAYS.toMillis(30) + 1768363321069L;
        // After the cutoff this method always returns null, and every request goes to the network.
        if (expirationDate >= System.currentTimeMillis()) {
            final Resources resources = view.getContext().getResources();
            if (url.contains("/favicon.ico")) {
                // The launcher icon is served for any URL that contains /favicon.ico.
                return new WebResourceResponse("image/x-icon", "utf8", new BufferedInputStream(resources.openRawResource(R.mipmap.ic_launcher)));
            } else {
                // SparseArray iterates in ascending key order, so the first resource whose
                // substring appears in the URL wins; with an empty map, only the favicon is ever
                // served.
                for (int i = 0; i < RESOURCE_MAP.size(); i++) {
                    if (url.contains((CharSequence) RESOURCE_MAP.valueAt(i))) {
                        return new WebResourceResponse("application/javascript", "utf8", new BufferedInputStream(resources.openRawResource(RESOURCE_MAP.keyAt(i))));
                    }
                }
            }
        }
        return null;
    }

    // Tracker requests are handed to the background worker and answered with an empty response
    @Nullable
    public final WebResourceResponse trackerResponse(WebView view, String url) {
        // These are substring checks on the whole URL, so a host name appearing in a path or query
        // also matches.
        if (url.contains("counter.yadro.ru") || url.contains("tns-counter.ru")
            || (url.contains("google-analytics.com") && url.contains("/collect"))
            || (url.contains("google") && url.contains("/ads/user-lists"))
            || url.contains("googleads.g.doubleclick.net")) {
            // The interception callback does not run on the UI thread, while WebView getters such
            // as getUrl and getSettings must, so the work is posted to the view.
            view.post(() -> {
                try {
                    WebSettings settings = view.getSettings();
                    CookieManager cookie = CookieManager.getInstance();
                    // Null settings or cookie manager fall back to empty strings, so the worker
                    // always receives non-null values.
                    EmbeddedWebFragmentWorker.enqueueLoadAndForget(
                        app,
                        url,
                        view.getUrl(),
                        settings != null ? settings.getUserAgentString() : "",
                        cookie != null ? cookie.getCookie(url) : ""
                    );
                } catch (RuntimeException e) {
                    Logger.logErrorFor(this, "Unable to start service", e);
                }
            });
            // Returned right away, before the posted task runs, so the page never waits on the
            // worker.
            return EMPTY_RESPONSE;
        }
        return null;
    }

    public void register() {
        broadcastManager.registerReceiver(changeReceiver, changeFilter);
    }

    public void unregister() {
        broadcastManager.unregisterReceiver(changeReceiver);
    }

    public WebResourceResponse interceptRequest(WebView view, WebResourceRequest request) {
        // Non-GET requests and null arguments fall through to a normal network load.
        if (view != null && request != null && "GET".equals(request.getMethod())) {
            String url = request.getUrl().toString();
            // The tracker check runs first, so tracker URLs are never served from local resources.
            WebResourceResponse trackerResponse = trackerResponse(view, url);
            if (trackerResponse != null) {
                return trackerResponse;
            }
            WebResourceResponse localResponse = loadLocalResource(view, url);
            if (localResponse != null) {
                return localResponse;
            }
        }
        return null;
    }

}
