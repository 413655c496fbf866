/*
 * Hosts a WebView inside a pull-to-refresh layout and connects it to the app. Pages are loaded
 * with synced cookies and an optional Referer. Page scripts call native code through the
 * JavaScript objects BzrWebView and BzrAppAnalytics, and scripts built here report back through
 * BzrWebView.onResult and onError. A WebViewClient and a WebChromeClient subclass drive the
 * spinner, the error view, the once-per-load page hooks, downloads, uploads and geolocation
 * prompts, all reporting to a FragmentCallbacks that is either the attached activity or a no-op
 * set. Downloads, image saves and file choosers wait in pendingRetry and pendingCancel while those
 * callbacks say the UI is not ready, and auth cookies are polled every three seconds while the
 * fragment is resumed.
 */
package ru.norlavia.android.app.ui.common.fragment;

import static java.util.Objects.requireNonNull;
import static ru.norlavia.android.app.util.StringUtils.isEmpty;
import static ru.norlavia.android.app.util.SysUtils.unmodifiableListOf;
import static ru.norlavia.android.app.util.SysUtils.booleanOrDefault;
import static ru.norlavia.android.app.util.SysUtils.canHandleIntent;
import static ru.norlavia.android.app.util.SysUtils.checkUiThread;
import static ru.norlavia.android.app.util.SysUtils.ensureDir;
import static ru.norlavia.android.app.util.SysUtils.firstNonNull;
import static ru.norlavia.android.app.util.SysUtils.getStringOrNull;
import static ru.norlavia.android.app.util.SysUtils.isUiThread;
import static ru.norlavia.android.app.util.SysUtils.logError;

import app.prefs.User;
import app.analytics.AnalyticsLogger;
import app.auth.AuthSession;
import callback.ResultCallback;
import loader.LambdaLoaderCallbacks;
import app.log.Logger;
import provider.Future;
import app.norlavia.ViewUtils;
import task.BackgroundTask;
import app.viewutil.ViewFinder;
import webhook.HistoryHook;
import webhook.SessionHook;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.ClipData;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.print.PrintAttributes;
import android.print.PrintManager;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.annotation.IdRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.UiThread;
import androidx.fragment.app.FragmentManager;

import com.norlavia.android.cardview.library.CardView;
import com.telefonica.nestedscrollwebview.NestedScrollWebView;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

import ru.norlavia.android.app.App;
import ru.norlavia.android.app.R;
import ru.norlavia.android.app.model.exception.ConnectionException;
import ru.norlavia.android.app.model.exception.NotFoundException;
import ru.norlavia.android.app.ui.view.LoadingView;
import ru.norlavia.android.app.ui.view.SwipeRefreshLayout;
import ru.norlavia.android.app.util.MainHandler;
import ru.norlavia.android.app.util.NavigationUtils;
import ru.norlavia.android.app.util.PermissionUtils;
import ru.norlavia.android.app.util.UriUtils;

/**
 * Фрагмет-обёртка над WebView,
 * обеспечивает возможность вызова нативных методов из кода страницы
 */
public class EmbeddedWebFragment extends PlainWebFragment implements BackNavigable, Reloadable {

    /**
     * Log tag of the fragment; static nested classes reach it through getLogTag.
     */
    public static final String TAG = "EmbeddedWebFragment";

    /**
     * Replaces whatever the container holds with a new instance under the fixed tag that
     * findInstance and getPageTitle look up. commitAllowingStateLoss lets the call succeed after
     * the activity has saved its state, but the transaction can then be lost if the activity is
     * recreated.
     */
    public static void showInContainer(FragmentManager fragmentManager,
                                       @IdRes int containerId, String url, Bundle cookies, @Nullable String referer) {

        EmbeddedWebFragment fragment = newInstance(url, cookies, referer);
        fragmentManager.beginTransaction()
                .replace(containerId, fragment, "web_fragment_tag")
                .commitAllowingStateLoss();
    }

    /**
     * Finds the fragment placed by showInContainer, or returns null when nothing is attached under
     * that tag.
     */
    public static EmbeddedWebFragment findInstance(FragmentManager fragmentManager) {
        return (EmbeddedWebFragment) fragmentManager.findFragmentByTag("web_fragment_tag");
    }

    /**
     * Returns null when there is no such fragment or its WebView does not exist yet; otherwise
     * returns the title of the loaded page.
     */
    public static String getPageTitle(FragmentManager fragmentManager) {
        PlainWebFragment fragment = findInstance(fragmentManager);
        if (fragment != null) {
            WebView web = fragment.getWebView();
            if (web != null) {
                return web.getTitle();
            }
        }
        return null;
    }


    /**
     * Used whenever no activity implements FragmentCallbacks. isUiReady returns false, so
     * downloads, image saves and file choosers are parked in pendingRetry. shouldOverrideUrl
     * returns true, so every navigation is still allowed.
     */
    public static final FragmentCallbacks NO_OP_CALLBACKS = new FragmentCallbacks() {

        @Override
        public void onProgressChanged(WebView webView, int newProgress) {
        }

        @Override
        public void onTitleChanged(WebView webView, String title) {
        }

        @Override
        public boolean isUiReady() {
            return false;
        }

        @Override
        public void onJsError(String errorMessage, String callId) {
        }

        @Override
        public void onJsResult(String jsonArgs, String callId) {
        }

        @Override
        public void onPageReady(WebView webView) {
        }

        @Override
        public void onPageCommitted(WebView webView) {
        }

        @Override
        public boolean shouldOverrideUrl(WebView webView, String url) {
            return true;
        }
    };

    /**
     * Stores the start URL, the Referer and the cookie bundle under the keys that onCreateView and
     * reload read back. The cookie bundle maps each domain to a bundle of cookie name/value pairs,
     * which is the form syncCookies expects.
     */
    public static EmbeddedWebFragment newInstance(String url, Bundle cookies, @Nullable String referer) {

        Bundle args = new Bundle();
        args.putString("url", url);
        args.putString("referer", referer);
        args.putBundle("cookies", cookies);

        EmbeddedWebFragment fragment = new EmbeddedWebFragment();
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * These hooks are shared by every instance of the fragment, so each call passes in the
     * fragment it concerns.
     */
    public static final HistoryHook historyHook = new HistoryHook();
    public static final SessionHook sessionHook = new SessionHook();
    public static final WebBridge webBridge = new WebBridge();
    public static final TapHighlightInjector tapHighlightHook = new TapHighlightInjector();


    /**
     * Field initializers run when the fragment object is constructed, so these values are read
     * from container at that moment.
     */
    public final SharedPreferences preferences = container.getSettingsPreferences();
    public final AtomicBoolean routeAvailable = container.getRouteAvailableFlag();
    public final AuthSession authSession = container.getAuthSession();
    public final View.OnClickListener retryListener = view -> reload();
    /**
     * Keeps the text zoom of a live WebView in step with the zoom preference and ignores every
     * other key. Registered in onCreateView and unregistered in onDestroyView.
     */
    public final SharedPreferences.OnSharedPreferenceChangeListener preferenceListener =
            (sharedPreferences, key) -> {
                if ("webview_text_zoom".equals(key)) {
                    WebView web = getWebView();
                    if (web != null) {
                        web.getSettings().setTextZoom(textZoomFor(web, preferences));
                    }
                }
            };

    public final DownloadListener downloadListener = new DownloadHandler();
    /**
     * The clients and the JS interface start with NO_OP_CALLBACKS; setCallbacks switches them to
     * the activity's callbacks during onAttach.
     */
    public final FragmentWebViewClient webClient = new FragmentWebViewClient(NO_OP_CALLBACKS);
    public final ChromeClient chromeClient = new ChromeClient(NO_OP_CALLBACKS);
    public final WebViewInterface jsInterface = new WebViewInterface(NO_OP_CALLBACKS, this);
    /**
     * Exposed to pages as BzrAppAnalytics and writes to the fragment's tracker.
     */
    public final AnalyticsBridge analyticsBridge = new AnalyticsBridge(tracker);
    /**
     * Registered in onStart and unregistered in onStop. FragmentWebViewClient only hands it GET
     * requests.
     */
    public final WebRequestInterceptor requestInterceptor = new WebRequestInterceptor(app,
            broadcastManager, container.getPageLoader(), this, container.getAnalyticsLogger()
    );

    /**
     * Main-thread handler that runs cookieChecker. onPause clears every callback and message
     * queued on it.
     */
    public final Handler handler = new MainHandler(Looper.getMainLooper());
    /**
     * Polls for auth cookies every 3000 ms. It reschedules itself while the WebView has no URL
     * yet, or while handleCookieAuthUrl reports that the user is still unauthorized and no
     * credentials were taken. It stops once credentials are set or the session is already
     * authorized. onResume starts it.
     */
    public final Runnable cookieChecker = new Runnable() {

        @Override
        public void run() {

            String url = getCurrentUrl();
            if (url != null ? handleCookieAuthUrl(url) : true) {
                handler.postDelayed(this, 3000);
            }
        }
    };

    /**
     * Callbacks behind restartUserLoader. The loader reads the account provider's user-info
     * source. The result handler unwraps the Future, stores the user's id and login in the session
     * and tracks the login. A null user or a failing get() is only logged.
     */
    public final LambdaLoaderCallbacks loaderCallbacks = new LambdaLoaderCallbacks(
            bundle -> container.getAccountProvider().getUserInfoSource(), result -> {

        try {
            User user = (User) ((Future) result).get();
            if (user == null) {
                throw new NotFoundException("User not loaded");
            }

            authSession.setUserId(user.userId);
            authSession.setUserLogin(user.login);

            tracker.trackAction(2131820764);
            tracker.trackLogin("web", true, user.userId, user.login);
        } catch (Exception ex) {
            logError(TAG, "Unable to get user info", ex);
        }
    });


    /**
     * Current receiver of page events; it is NO_OP_CALLBACKS while detached. Change it only
     * through setCallbacks so the clients and the JS interface stay in step.
     */
    public FragmentCallbacks callbacks = NO_OP_CALLBACKS;
    /**
     * The pending file input's callback. It is set when a chooser opens and cleared once
     * onActivityResult or cancelUploadSelect delivers a value.
     */
    public volatile ValueCallback fileCallback;
    /**
     * One-shot actions deferred while the UI is not ready. runPendingRetry runs the retry;
     * cancelPending runs the cancel, which hands the page's file input null.
     */
    public volatile Runnable pendingRetry;
    public volatile Runnable pendingCancel;
    /**
     * MediaStore record created for a camera capture. It is deleted again unless the photo reached
     * the page.
     */
    public volatile Uri captureUri;
    /**
     * URL from the most recent onPageStarted. The JS interface reads it from its own thread to
     * decide whether the page is internal.
     */
    private volatile String pageUrl;

    /**
     * Null before onCreateView and after onDestroyView; setRefreshing and setSwipeEnabled do
     * nothing then.
     */
    public SwipeRefreshLayout refreshLayout;


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        View root = inflater.inflate(2131427378, container, false);

        refreshLayout = (SwipeRefreshLayout) ViewFinder.requireView(root, R.id.swipe_refresh);
        refreshLayout.setColorSchemeResources(2131034234, 2131034137);
        // A pull gesture is tracked and then reloads the current page, or the start URL if nothing
        // has loaded yet.
        refreshLayout.setOnRefreshListener(() -> {
            tracker.trackAction(2131820799);
            reload();
        });

        WebView web;
        // The parent creates the WebView with the refresh layout as its parent. If creation
        // throws, the hosting activity is finished and the bare layout is returned, so none of the
        // setup below runs.
        try {
            web = (WebView) super.onCreateView(inflater, refreshLayout, savedInstanceState);
        } catch (RuntimeException ex) {
            logError(TAG, "Unable to instantiate WebView", ex);
            getActivity().finish();
            return root;
        }

        if (web == null) {
            throw new NullPointerException("WebView should not be null");
        }

        // The WebView becomes the refresh layout's scrolling child.
        refreshLayout.addView(web);

        CardView cardView = root.findViewById(R.id.card_view);
        if (cardView != null) {
            cardView.setEnabledSides(false, false);
        }

        // Clients, download listener, settings and JS interfaces are all attached before the first
        // load below, so the first page already sees them.
        web.setWebViewClient(webClient);
        web.setWebChromeClient(chromeClient);
        web.setDownloadListener(downloadListener);

        LoadingView loadingView = root.findViewById(R.id.loading_view);
        webClient.setLoadingView(loadingView);

        configureWebView(web, preferences);
        preferences.registerOnSharedPreferenceChangeListener(preferenceListener);

        // Records the final user agent, including the app suffix added by configureWebView.
        tracker.setAttribute("webview", web.getSettings().getUserAgentString());

        registerForContextMenu(web);
        addJsInterfaces(web);

        // After recreation the WebView's saved back/forward state is restored instead of loading
        // the start URL again.
        if (savedInstanceState != null) {
            web.restoreState(savedInstanceState);
        } else {
            // The spinner is shown before loading; onPageFinished, onPageCommitVisible or a
            // blocked navigation turns it off.
            setRefreshing(true);

            Bundle args = getArguments();
            String url = args.getString("url");
            if (url != null) {
                loadUrlWithReferer(web, url, args.getBundle("cookies"), args.getString("referer"));
                tracker.trackNavigationEvent(2131820778, url, 1L);
            }
        }

        return root;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Turns on nested scrolling for the WebView once the view hierarchy exists.
        ViewUtils.setNestedScrollingEnabled(getWebView(), true);
    }

    /**
     * Scales a base zoom taken from an integer resource by the user's percentage preference
     * (default 100) and truncates the result. A base of 90 with a preference of 115 gives (int)(90
     * * 1.15) = 103.
     */
    public static int textZoomFor(@NonNull WebView web, @NonNull SharedPreferences preferences) {
        return (int) (web.getResources().getInteger(2131296332)
                * (preferences.getInt("webview_text_zoom", 100) / 100f));
    }

    /**
     * Applies the settings every instance uses: JavaScript, DOM storage and database, geolocation,
     * script-opened windows, no zoom controls, no file or content access, no saved form data,
     * default caching, mixed content in compatibility mode, and third-party cookies.
     */
    public static void configureWebView(@NonNull WebView web, @NonNull SharedPreferences preferences) {

        WebSettings settings = web.getSettings();
        // Enabling JavaScript is guarded separately so a failure is only logged and the rest of
        // the settings still apply.
        try {
            settings.setJavaScriptEnabled(true);
        } catch (RuntimeException ex) {
            logError(TAG, "Unable to enable javascript", ex);
        }

        settings.setGeolocationEnabled(true);
        settings.setBuiltInZoomControls(false);
        settings.setSupportZoom(false);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(false);
        settings.setSaveFormData(false);
        // scale content to fit whole view
        settings.setLoadWithOverviewMode(true);

        // Appends the app's identifier to the stock user agent instead of replacing it.
        String userAgent = settings.getUserAgentString();
        settings.setUserAgentString(userAgent + " " + NavigationUtils.getUserAgent());

        settings.setDomStorageEnabled(true);
        settings.setDatabaseEnabled(true);
        settings.setTextZoom(textZoomFor(web, preferences));

        settings.setCacheMode(WebSettings.LOAD_DEFAULT);

        // Compatibility mode lets an HTTPS page load some HTTP subresources that the strict mode
        // would block.
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);

        // Third-party cookies are set per WebView; a failure is only logged.
        try {
            CookieManager.getInstance().setAcceptThirdPartyCookies(web, true);
        } catch (RuntimeException ex) {
            logError(TAG, "Unable to configure third party cookies", ex);
        }
    }

    /**
     * Static entry point used by the JS interface, which holds the fragment only through a weak
     * reference.
     */
    private static void printFromBridge(EmbeddedWebFragment fragment) {
        fragment.printDocument();
    }

    /**
     * Builds JavaScript that passes args, inserted verbatim as an expression, and call, inserted
     * inside single quotes, to BzrWebView.onResult. If evaluating either throws, the message goes
     * to the console and to BzrWebView.onError with the same id. For args "42" and call "c1" the
     * script begins try { BzrWebView.onResult(42, 'c1')}.
     */
    public static String buildCallbackScript(String args, String call) {
        return "try { BzrWebView.onResult(" + args + ", '" + call + "')} " +
                "catch(error) { console.error(error.message);  " +
                "try { BzrWebView.onError(error.message, '" + call + "'); } " +
                "catch(ignored) {} }";
    }

    /**
     * Adds a stylesheet that makes the tap highlight transparent for every element. The
     * window.BzrTapHighlightHook flag stops repeated calls on the same document from adding it
     * twice; a new page starts without the flag.
     */
    public static class TapHighlightInjector {

        public void injectTapHighlightCss(@NonNull EmbeddedWebFragment fragment) {
            final String script = "if (window.BzrTapHighlightHook === undefined) { var parent = document.getElementsByTagName('head').item(0); var style = document.createElement('style'); style.type = 'text/css'; style.innerHTML = '* {-webkit-tap-highlight-color: transparent}'; parent.appendChild(style); window.BzrTapHighlightHook = true;}";
            fragment.evaluateRaw(script);
        }
    }

    /**
     * Implemented by the hosting activity to follow progress, title, JS results and load
     * milestones. shouldOverrideUrl returning true means the URL may load in this WebView, and
     * false blocks it. isUiReady returning false defers UI-dependent actions.
     */
    public interface FragmentCallbacks {

        void onProgressChanged(WebView web, int percent);

        void onTitleChanged(WebView web, String title);

        boolean isUiReady();

        boolean shouldOverrideUrl(WebView web, String url);

        void onJsError(String errorMessage, String callId);

        void onJsResult(String jsonArgs, String callId);

        void onPageReady(WebView web);

        void onPageCommitted(WebView web);
    }

    /**
     * Object exposed to pages as BzrWebView. WebView calls its annotated methods on a background
     * thread, so anything that touches views or callbacks is moved to the main thread. The
     * fragment is held through a WeakReference, so each method either checks for it or tolerates
     * it being gone.
     */
    public static class WebViewInterface {

        private final Handler mHandler = new MainHandler(Looper.getMainLooper());
        private final WeakReference<EmbeddedWebFragment> mWeakFragment;
        private FragmentCallbacks mCallbacks;

        public WebViewInterface(FragmentCallbacks callbacks, EmbeddedWebFragment fragment) {
            mCallbacks = callbacks;
            mWeakFragment = new WeakReference<>(fragment);
        }

        public void setCallbacks(FragmentCallbacks callbacks) {
            mCallbacks = callbacks;
        }

        /**
         * Runs inline when already on the main thread; otherwise posts to the main looper.
         */
        private void runOnUiThread(Runnable callback) {
            if (isUiThread()) {
                callback.run();
            } else {
                mHandler.post(callback);
            }
        }

        /**
         * Uses pageUrl, the URL from the most recent onPageStarted. A null URL counts as not
         * internal.
         */
        private static boolean isInternalPage(EmbeddedWebFragment fragment) {
            String url = fragment.pageUrl;
            return url != null && NavigationUtils.isInternalUri(Uri.parse(url));
        }

        /**
         * Only pages on internal URLs may dispatch native calls; calls from any other page are
         * ignored without notice. The pid, handler, method and message arguments reach the shared
         * WebBridge unchanged, on the main thread.
         */
        @JavascriptInterface
        public void asyncCall(final String pid, final String handler, final String method, final String message) {
            EmbeddedWebFragment fragment = mWeakFragment.get();
            if (fragment != null && isInternalPage(fragment)) {
                runOnUiThread(() -> getWebBridge().dispatchCall(fragment, pid, handler, method, message));
            }
        }

        @JavascriptInterface
        public String supportedFeatures() {
            // Reports an empty feature list to the page.
            return "";
        }

        @JavascriptInterface
        public void onError(final String errorMessage, final String callId) {
            // Receives errors from scripts built by buildCallbackScript. They are logged here,
            // then forwarded to the callbacks on the main thread.
            logError(getLogTag(), callId + " " + errorMessage, null);
            runOnUiThread(() -> mCallbacks.onJsError(errorMessage, callId));
        }

        @JavascriptInterface
        public void onResult(final String jsonArgs, final String callId) {
            // Empty results and the string "undefined" are dropped without notifying anyone.
            if (!isEmpty(jsonArgs) && !jsonArgs.equals("undefined")) {
                runOnUiThread(() -> onCallJsResult(jsonArgs, callId));
            }
        }

        private void onCallJsResult(String jsonArgs, String callId) {
            // Callbacks see the result first, then the history and session hooks. The hooks
            // receive the fragment even if it has already been collected, in which case they get
            // null.
            mCallbacks.onJsResult(jsonArgs, callId);
            getHistoryHook().onJsResult(mWeakFragment.get(), jsonArgs);
            getSessionHook().onJsResult(mWeakFragment.get(), jsonArgs);
        }

        @JavascriptInterface
        public void print() {
            // Reached from the page's window.print, which onPageReady redirects here. Printing
            // runs on the main thread and only while the fragment still exists.
            EmbeddedWebFragment fragment = mWeakFragment.get();

            if (fragment != null) {
                runOnUiThread(() -> printFromBridge(fragment));
            }
        }

        @JavascriptInterface
        public String getPushToken() {

            // Returns synchronously on the JavaScript thread. A page outside internal URLs, a
            // collected fragment, and a null or empty token all yield an empty string.
            EmbeddedWebFragment fragment = mWeakFragment.get();

            if (fragment != null && isInternalPage(fragment)) {
                String token = fragment.container.getPushClient().getToken();
                return token == null || token.isEmpty() ? "" : token;
            } else {
                return "";
            }
        }

        @JavascriptInterface
        public void handleCookies() {
            // Lets the page trigger the same cookie check that cookieChecker runs on a timer. The
            // URL is read here and the check itself is posted to the main thread.
            EmbeddedWebFragment fragment = mWeakFragment.get();

            if (fragment != null) {
                String url = fragment.getCurrentUrl();
                if (url != null) {
                    runOnUiThread(() ->
                            fragment.handleCookieAuthUrl(url)
                    );
                }
            }
        }
    }

    /**
     * Object exposed to pages as BzrAppAnalytics. It forwards events and user properties to the
     * analytics logger, skips empty names, and only logs runtime failures so they stay out of the
     * page's call.
     */
    public static class AnalyticsBridge {

        public final AnalyticsLogger analytics;

        public AnalyticsBridge(AnalyticsLogger analytics) {
            this.analytics = analytics;
        }

        @JavascriptInterface
        public String getVersion() {
            // Fixed version string that pages can query.
            return "1.0";
        }

        @JavascriptInterface
        public void logEvent(String name, String json) {
            if (!isEmpty(name)) {
                try {
                    analytics.logCustomEvent(name, parseJsonToBundle(json));
                } catch (RuntimeException ex) {
                    logError(getLogTag(), "Unable to log stat event " + name, ex);
                }
            }
        }

        @JavascriptInterface
        public void setUserProperty(String name, String value) {
            if (!isEmpty(name)) {
                try {
                    analytics.setAttribute(name, value);
                } catch (RuntimeException ex) {
                    logError(getLogTag(), "Unable to set stat log param " + name, ex);
                }
            }
        }

        /**
         * Copies each top-level key of a JSON object into a Bundle of strings via getStringOrNull
         * and skips empty keys. Null or empty input gives an empty bundle, and invalid JSON is
         * logged and also gives an empty bundle.
         */
        public static Bundle parseJsonToBundle(String json) {

            Bundle bundle = new Bundle();
            try {
                if (!isEmpty(json)) {
                    JSONObject object = new JSONObject(json);
                    Iterator<String> keys = object.keys();

                    while (keys.hasNext()) {
                        String key = keys.next();
                        if (!isEmpty(key)) {
                            bundle.putString(key, getStringOrNull(object, key));
                        }
                    }
                }
            } catch (RuntimeException | JSONException ex) {
                logError(getLogTag(), "Unable to parse json", ex);
            }

            return bundle;
        }
    }

    /**
     * Starts the prepared intent in a new task and always consumes the click.
     */
    public class OpenInMenuAction implements MenuItem.OnMenuItemClickListener {

        public final Intent intent;

        public OpenInMenuAction(Intent intent) {
            this.intent = intent;
        }

        @Override
        public boolean onMenuItemClick(MenuItem menuItem) {
            NavigationUtils.startIntentInNewTask(getActivity(), intent);
            tracker.trackAction(2131820777);
            return true;
        }
    }

    /**
     * Copies a phone number or e-mail address from the context menu. Empty text leaves the click
     * unconsumed.
     */
    public class CopyTextMenuAction implements MenuItem.OnMenuItemClickListener {

        public final String text;

        public CopyTextMenuAction(String text) {
            this.text = text;
        }

        @Override
        public boolean onMenuItemClick(MenuItem menuItem) {
            if (!isEmpty(text)) {
                tracker.trackActionEvent(2131820754, text, 1L);
                NavigationUtils.copyToClipboard(app, text);
                showToast(2131820916);
                return true;
            }

            return false;
        }
    }

    /**
     * Works like CopyTextMenuAction, but for link URLs, with its own tracking event and toast.
     */
    public class CopyLinkMenuAction implements MenuItem.OnMenuItemClickListener {

        public final String text;

        public CopyLinkMenuAction(String text) {
            this.text = text;
        }

        @Override
        public boolean onMenuItemClick(MenuItem menuItem) {
            if (!isEmpty(text)) {
                tracker.trackActionEvent(2131820756, text, 1L);
                NavigationUtils.copyToClipboard(app, text);
                showToast(2131820917);
                return true;
            }

            return false;
        }
    }

    public class SaveImageMenuAction implements MenuItem.OnMenuItemClickListener {

        public final String url;

        public SaveImageMenuAction(String url) {
            this.url = url;
        }

        @Override
        public boolean onMenuItemClick(MenuItem menuItem) {
            // While the UI is not ready, the click is stored in pendingRetry and reported as
            // handled; runPendingRetry later repeats it with the same menu item.
            if (!callbacks.isUiReady()) {
                pendingRetry = () -> onMenuItemClick(menuItem);
                return true;
            }

            // Only URLs starting with "http", which covers https, are downloaded; other schemes
            // leave the click unconsumed.
            if (!isEmpty(url) && url.startsWith("http")) {
                tracker.trackActionEvent(2131820792, url, 1L);

                WebView web = getWebView();
                // An IllegalArgumentException, which DownloadManager.Request throws for
                // unsupported URIs, gets its own toast; any other failure shows a different one.
                try {
                    enqueueImageDownload(Uri.parse(url),
                            "Изображение_NorlaviaRu.jpg",
                            web != null ? web.getTitle() : ""
                    );
                    showToast(2131820920);
                } catch (IllegalArgumentException ex) {
                    logError(TAG, "Unable to enqueue downloading", ex);
                    showToast(2131820919);
                } catch (RuntimeException | IOException ex) {
                    logError(TAG, "Unable to enqueue downloading", ex);
                    showToast(2131820930);
                }
                return true;
            }

            return false;
        }

        /**
         * Saves into a subfolder of the public Pictures directory, named after the URL's last path
         * segment plus .jpg; below Android Q the folder is created first. The page's cookies for
         * the URL go with the request, so images behind a session download too. Stops the refresh
         * spinner once the download is queued.
         */
        public final void enqueueImageDownload(Uri uri, String title, String desc) throws IOException {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                File downloadDir = new File(
                        Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                        "NorlaviaRu"
                );
                ensureDir(downloadDir);
            }

            DownloadManager.Request request = new DownloadManager.Request(uri)
                    .setDestinationInExternalPublicDir(Environment.DIRECTORY_PICTURES,
                            "NorlaviaRu/" + uri.getLastPathSegment() + ".jpg")
                    .setTitle(title)
                    .setDescription(desc)
                    .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                    .addRequestHeader("Cookie", CookieManager.getInstance().getCookie(uri.toString()))
                    .setVisibleInDownloadsUi(true);

            request.allowScanningByMediaScanner();

            DownloadManager manager = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
            requireNonNull(manager).enqueue(request);
            EmbeddedWebFragment.this.setRefreshing(false);
        }
    }

    /**
     * Called when a navigation turns out to be a file rather than a page.
     */
    public class DownloadHandler implements DownloadListener {

        @UiThread
        @Override
        public void onDownloadStart(final String url, String userAgent, String contentDisposition,
                                    String mimeType, long contentLength) {
            // shouldOverrideUrlLoading turned the spinner on for this navigation; no page will
            // load, so it is turned off first.
            setRefreshing(false);

            if (!callbacks.isUiReady()) {
                // Deferred with all its arguments while the UI is not ready.
                pendingRetry = () -> onDownloadStart(url, userAgent, contentDisposition, mimeType, contentLength);
                return;
            }

            if (!isEmpty(url) && url.startsWith("http")) {
                tracker.trackActionEvent(2131820757, url, 1L);

                try {
                    // The guessed file name serves both as the notification title and as the file
                    // name inside the public Downloads subfolder.
                    String fileName = URLUtil.guessFileName(url, contentDisposition, mimeType);
                    Uri uri = Uri.parse(url);
                    enqueueDownload(uri, fileName, fileName);

                    showToast(2131820920);
                } catch (IllegalArgumentException ex) {
                    logError(TAG, "Unable to enqueue downloading", ex);
                    showToast(2131820919);
                } catch (RuntimeException | IOException ex) {
                    logError(TAG, "Unable to enqueue downloading", ex);
                    showToast(2131820930);
                }
            }
        }

        /**
         * Works like enqueueImageDownload, but writes to the Downloads directory, uses desc as the
         * file name and sets no description. Sends the URL's cookies, so session-protected files
         * download.
         */
        public final void enqueueDownload(Uri uri, String title, String desc) throws IOException {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                File downloadDir = new File(
                        Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
                        "NorlaviaRu"
                );
                ensureDir(downloadDir);
            }

            DownloadManager.Request request = new DownloadManager.Request(uri)
                    .setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS,
                            "NorlaviaRu/" + desc)
                    .setTitle(title)
                    .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                    .addRequestHeader("Cookie", CookieManager.getInstance().getCookie(uri.toString()))
                    .setVisibleInDownloadsUi(true);

            request.allowScanningByMediaScanner();

            DownloadManager manager = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
            requireNonNull(manager).enqueue(request);
            setRefreshing(false);
        }
    }

    public class FragmentWebViewClient extends WebViewClient {

        /**
         * Set by the first onPageReady of a load and cleared by onPageStarted, so the page hooks
         * run once per navigation.
         */
        public final AtomicBoolean committed = new AtomicBoolean(false);
        public FragmentCallbacks callbacks;
        public LoadingView loadingView;
        /**
         * True from onPageStarted until the first onPageFinished, so repeated finish events for
         * one load notify the callbacks only once.
         */
        public volatile boolean pageLoading = false;
        /**
         * Set by onReceivedError and cleared by onPageStarted. It decides whether
         * updateLoadingState shows an error or hides the loading view.
         */
        public boolean hasError = false;

        public FragmentWebViewClient(FragmentCallbacks callbacks) {
            this.callbacks = callbacks;
        }

        public void setCallbacks(FragmentCallbacks callbacks) {
            this.callbacks = callbacks;
        }

        public void setLoadingView(@Nullable LoadingView view) {
            loadingView = view;
        }

        /**
         * On an error it shows the loading view's error state with a retry listener that reloads.
         * The error type depends on the routeAvailable flag, and the same flag goes into the
         * logged ConnectionException. Without an error the view is hidden. Does nothing once
         * onDestroyView or onDetach has cleared the view.
         */
        public void updateLoadingState() {
            if (loadingView != null) {
                if (hasError) {
                    int errorType = getRouteAvailable(EmbeddedWebFragment.this).get() ? 9 : 1;
                    loadingView.showErrorType(errorType, "", getRetryListener(EmbeddedWebFragment.this), true);

                    Logger.logErrorFor(this, "No Connection", new ConnectionException(null, getRouteAvailable(EmbeddedWebFragment.this).get()));
                } else {
                    loadingView.hide();
                }
            }
        }

        @Override
        public void onFormResubmission(WebView web, Message dontResend, Message resend) {
            // Always resends form data when a reload or history navigation needs it, where the
            // default handling would not resend.
            resend.sendToTarget();
        }


        @Override
        public void onPageStarted(WebView web, String url, Bitmap favicon) {
            // Resets per-load state, then starts load timing and the spinner. pageUrl is updated
            // for the JS interface's internal check, and the loading, commit and error flags are
            // cleared.
            super.onPageStarted(web, url, favicon);

            EmbeddedWebFragment.this.pageUrl = url;
            pageLoading = true;
            committed.set(false);
            hasError = false;

            tracker.startTiming(2131820763);
            setRefreshing(true);
        }

        @Override
        public void onPageFinished(WebView web, String url) {
            // WebView can report several finishes for one load. Only the first after onPageStarted
            // notifies the callbacks, updates the loading view, stops the spinner and checks for
            // auth cookies. The hooks and timing run on every call, but committed keeps
            // onPageReady's work to once.
            super.onPageFinished(web, url);
            tracker.setAttribute("url", url);

            if (pageLoading) {
                callbacks.onPageReady(web);
                pageLoading = false;

                updateLoadingState();
                setRefreshing(false);

                handleCookieAuthUrl(url);
            }

            onPageReady(web);
            tracker.finishTiming(2131820763, 2131820824, url);
        }

        @Override
        public void onPageCommitVisible(WebView web, String url) {
            // Fires when the new page's content first becomes visible, which can be before
            // onPageFinished, so the hooks and loading state apply as early as possible.
            super.onPageCommitVisible(web, url);
            onPageReady(web);

            updateLoadingState();
            setRefreshing(false);
        }

        @Override
        public void onReceivedSslError(WebView web, SslErrorHandler handler, SslError error) {
            // Leaves SSL errors to the default handling, which cancels the load.
            super.onReceivedSslError(web, handler, error);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView web, WebResourceRequest request) {
            // Resume downloads on the three job_response paths are left to WebView with the
            // spinner off, and WebView hands them to DownloadHandler. Any other URL goes to the
            // callbacks: true lets WebView load it (returns false) and shows the spinner, false
            // blocks it (returns true). With NO_OP_CALLBACKS every URL loads.
            String url = request.getUrl().toString();
            if (url.contains("/job_response/rtf_resume/")
                    || url.contains("/job_response/pdf_resume/")
                    || url.contains("/job_response/download-file/")) {
                setRefreshing(false);
                return false;
            } else {
                if (callbacks.shouldOverrideUrl(web, url)) {
                    tracker.trackNavigationEvent(2131820778, url, 1L);
                    setRefreshing(true);
                    return false;
                } else {
                    setRefreshing(false);
                    return true;
                }
            }
        }

        @Override
        public void onReceivedError(WebView web, int errorCode, String description, String failingUrl) {
            // Loading stops and the flag is left for updateLoadingState, which runs from the
            // finish, commit and title callbacks.
            web.stopLoading();
            hasError = true;
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView web, WebResourceRequest request) {

            // Runs on a WebView background thread. Only GET requests go to the interceptor, and a
            // null answer falls back to default loading.
            WebResourceResponse response = "GET".equals(request.getMethod())
                    ? getRequestInterceptor(EmbeddedWebFragment.this).interceptRequest(web, request)
                    : null;

            return response != null ? response : super.shouldInterceptRequest(web, request);
        }

        // runs the page hooks once per page load
        @UiThread
        public final void onPageReady(@NonNull WebView web) {
            // Redirects window.print to the native bridge, injects the WebBridge script and the
            // tap-highlight style, then notifies the callbacks and the history and session hooks.
            // onPageFinished, onPageCommitVisible and onReceivedTitle all call it, and whichever
            // comes first does the work.
            if (committed.compareAndSet(false, true)) {
                evaluateScript("window.print = function(){BzrWebView.print()}", web);
                getWebBridge().injectBridge(EmbeddedWebFragment.this);
                getTapHighlightHook().injectTapHighlightCss(EmbeddedWebFragment.this);
                callbacks.onPageCommitted(web);
                getHistoryHook().onPageCommitted(EmbeddedWebFragment.this);
                getSessionHook().onPageCommitted(EmbeddedWebFragment.this);
            }
        }
    }

    /**
     * Forwards title and progress to the callbacks, and handles the video poster, geolocation
     * prompts and file choosers.
     */
    public class ChromeClient extends WebChromeClient {

        private FragmentCallbacks mCallbacks;

        public ChromeClient(FragmentCallbacks callbacks) {
            mCallbacks = callbacks;
        }

        public void setCallbacks(FragmentCallbacks callbacks) {
            mCallbacks = callbacks;
        }

        @Override
        public void onReceivedTitle(WebView webView, String title) {
            // A received title means the document exists, so it can trigger the page hooks and
            // refresh the loading view before the load finishes.
            super.onReceivedTitle(webView, title);
            mCallbacks.onTitleChanged(webView, title);
            callReadyHook(getWebClient(EmbeddedWebFragment.this), webView);
            getWebClient(EmbeddedWebFragment.this).updateLoadingState();
        }

        @Override
        public void onProgressChanged(WebView webView, int percent) {
            mCallbacks.onProgressChanged(webView, percent);
        }

        @Nullable
        @Override
        public Bitmap getDefaultVideoPoster() {
            // Uses the platform poster when there is one, otherwise a bundled drawable; a failure
            // yields null.
            try {
                Bitmap defaultPoster = super.getDefaultVideoPoster();
                if (defaultPoster != null) {
                    return defaultPoster;
                }

                return BitmapFactory.decodeResource(app.getResources(), 2131165434);
            } catch (RuntimeException ex) {
                Logger.logError(getLogTag(), "Unable to get default video poster", ex);
                return null;
            }
        }

        @Override
        public boolean onConsoleMessage(@NonNull ConsoleMessage consoleMessage) {
            return super.onConsoleMessage(consoleMessage);
        }

        @Override
        public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
            // Grants geolocation only to internal origins and never retains the decision, so every
            // request asks again.
            callback.invoke(origin, NavigationUtils.isInternalUri(Uri.parse(origin)), false);
        }

        @Override
        public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> fileChooser, FileChooserParams fileChooserParams) {
            // Every path through openLollipopFileChooser returns true, so the page always treats
            // the chooser as handled and waits for its callback.
            return openLollipopFileChooser(fileChooser, fileChooserParams);
        }

        // pre-Lollipop chooser entry (EmbeddedWebFragmentKitkatWorkaround); any file type, the first pick is handed on
        public void openFileChooser(ValueCallback<Uri> uploadMsg) {
            // The single-Uri callback is adapted to the array form used by onActivityResult; a
            // null or empty array gives it null.
            fileCallback = uploadMsg == null ? null : (ValueCallback<Uri[]>) uris ->
                    uploadMsg.onReceiveValue(uris != null && uris.length > 0 ? uris[0] : null);
            startChooser(new Intent(Intent.ACTION_GET_CONTENT).addCategory(Intent.CATEGORY_OPENABLE).setType("*/*"));
        }

        private boolean openLollipopFileChooser(ValueCallback<Uri[]> fileChooser, FileChooserParams fileChooserParams) {
            // When the UI is not ready, both a retry and a cancel are stored; the cancel answers
            // the page with null so its input does not wait forever.
            if (!mCallbacks.isUiReady()) {
                pendingRetry = () -> openLollipopFileChooser(fileChooser, fileChooserParams);
                pendingCancel = () -> fileChooser.onReceiveValue(null);
                return true;
            }

            fileCallback = fileChooser;

            List<String> acceptedTypes = new ArrayList<>();
            for (String acceptType : fileChooserParams.getAcceptTypes()) {
                acceptedTypes.addAll(unmodifiableListOf(acceptType.split(",")));
            }
            String[] acceptTypes = acceptedTypes.toArray(new String[0]);

            // When the input asks for capture and accepts only images, the camera opens directly
            // if a capture intent can be prepared; otherwise the regular chooser follows.
            if (fileChooserParams.isCaptureEnabled() && isOnlyImages(acceptTypes)) {
                Intent captureIntent = newCaptureIntent();

                if (captureIntent != null) {
                    if (fileChooserParams.getMode() == FileChooserParams.MODE_OPEN_MULTIPLE) {
                        captureIntent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
                    }

                    startUploadSelect(captureIntent);
                    return true;
                }
            }

            Intent intent = fileChooserParams.createIntent();

            if (acceptTypes.length > 1) {
                intent.setType("*/*");
                intent.putExtra(Intent.EXTRA_MIME_TYPES, acceptTypes);
            }

            if (fileChooserParams.getMode() == FileChooserParams.MODE_OPEN_MULTIPLE) {
                intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
            }

            startChooser(intent);
            return true;
        }

        /**
         * Returns true unless some non-empty, trimmed type lacks the image/ prefix. A null list,
         * an empty list or a list of empty strings counts as images only, so a capture-enabled
         * input with no accept types goes straight to the camera.
         */
        private boolean isOnlyImages(@Nullable String[] mimeTypes) {
            if (mimeTypes != null) {
                for (String mimeType : mimeTypes) {
                    if (mimeType != null) {
                        String[] types = TextUtils.split(mimeType, ",");
                        for (String type : types) {
                            if (!isEmpty(type) && !type.trim().startsWith("image/")) {
                                return false;
                            }
                        }
                    }
                }
            }
            return true;
        }

        @Nullable
        private Intent newCaptureIntent() {
            // Returns null without storage permissions, without an app for image capture, or when
            // the MediaStore insert fails. Otherwise it creates a JPEG record named Photo plus the
            // current milliseconds, stores its URI in captureUri and asks the camera to write
            // there. DATE_TAKEN is in milliseconds, while DATE_ADDED and DATE_MODIFIED are in
            // seconds, so a time of 5123 ms gives 5123 and 5.
            if (!PermissionUtils.hasAllPermissions(app, PermissionUtils.STORAGE_PERMISSIONS)) {
                return null;
            }

            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            if (!canHandleIntent(intent, app)) {
                return null;
            }

            long now = System.currentTimeMillis();
            long nowSeconds = now / 1000;

            ContentValues fileData = new ContentValues(4);
            fileData.put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg");
            fileData.put(MediaStore.MediaColumns.DISPLAY_NAME, "Photo" + now + ".jpg");
            fileData.put(MediaStore.Images.Media.DATE_TAKEN, now);
            fileData.put(MediaStore.MediaColumns.DATE_ADDED, nowSeconds);
            fileData.put(MediaStore.MediaColumns.DATE_MODIFIED, nowSeconds);

            try {
                captureUri = app.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, fileData);
            } catch (RuntimeException ex) {
                logError(getLogTag(), "Unable to get capture uri", ex);
                return null;
            }

            if (captureUri == null) {
                return null;
            }

            intent.putExtra(MediaStore.EXTRA_OUTPUT, captureUri);
            return intent;
        }

        private void startChooser(@NonNull Intent intent) {
            // Wraps the picker intent in a system chooser and, when possible, offers the camera as
            // an extra entry. Doing so creates a capture record, which onActivityResult deletes if
            // the camera is not used. If nothing can handle the picker, the page's input is
            // cancelled.
            if (!canHandleIntent(intent, app)) {
                cancelUploadSelect();
                return;
            }

            Intent chooserIntent = Intent.createChooser(intent, "Выберите файл");
            Intent captureIntent = newCaptureIntent();
            if (captureIntent != null) {
                chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{captureIntent});
            }

            startUploadSelect(chooserIntent);
        }

        private void startUploadSelect(@NonNull Intent intent) {
            if (canHandleIntent(intent, app)) {
                try {
                    // Request code 1 is the code that onActivityResult treats as a file-chooser
                    // result.
                    startActivityForResult(intent, 1);
                    tracker.trackAction(2131820801);
                } catch (RuntimeException ex) {
                    logError(getLogTag(), "Unable to start file chooser", ex);
                    // The toast needs an activity, so it is shown only while the fragment is
                    // added.
                    if (isAdded()) {
                        Toast.makeText(getActivity(), "Устройство не поддерживает выбор файлов", Toast.LENGTH_SHORT).show();
                    }
                }
            } else {
                cancelUploadSelect();
            }
        }

        // the page's file input gets no file, and a capture record made for it is removed
        private void cancelUploadSelect() {
            if (fileCallback != null) {
                fileCallback.onReceiveValue(null);
                fileCallback = null;
            }
            deleteCapturedImage(captureUri);
            captureUri = null;
        }
    }

    private void setRefreshing(boolean refreshing) {
        // Changes the indicator only when its state differs, and does nothing without a layout.
        if (refreshLayout != null && refreshing != refreshLayout.isRefreshing()) {
            refreshLayout.setRefreshing(refreshing);
        }
    }

    public void setSwipeEnabled(boolean enabled) {
        if (refreshLayout != null) {
            refreshLayout.setSwipeEnabled(enabled);
        }
    }

    @Override
    public void onDestroyView() {
        // Unregisters the preference listener and drops the loading view so late client callbacks
        // cannot touch destroyed views. The WebView is detached from the refresh layout before the
        // parent's own view teardown.
        preferences.unregisterOnSharedPreferenceChangeListener(preferenceListener);
        EmbeddedWebFragment.this.webClient.setLoadingView(null);

        if (refreshLayout != null) {

            WebView web = getWebView();
            if (web != null) {
                refreshLayout.removeView(web);
            }

            refreshLayout.removeAllViews();
            refreshLayout = null;
        }

        super.onDestroyView();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Only an activity that implements FragmentCallbacks receives page events; otherwise the
        // no-op set stays in place.
        if (activity instanceof FragmentCallbacks) {
            setCallbacks((FragmentCallbacks) activity);
        }
    }

    @Override
    public void onDetach() {
        // Returns to the no-op set, so later UI-dependent actions are deferred rather than run
        // without a host.
        setCallbacks(NO_OP_CALLBACKS);
        EmbeddedWebFragment.this.webClient.setLoadingView(null);
        super.onDetach();
    }

    @Override
    public void onStart() {
        super.onStart();
        // The request interceptor is active only while the fragment is started.
        requestInterceptor.register();
    }

    @Override
    public void onStop() {
        requestInterceptor.unregister();
        super.onStop();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Starts the cookie poll three seconds after each resume.
        handler.postDelayed(cookieChecker, 3000);
    }

    @Override
    public void onPause() {
        // Clears everything queued on the handler, which also stops the cookie poll.
        handler.removeCallbacksAndMessages(null);
        super.onPause();
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        WebView web = getWebView();
        if (web != null) {
            // Stores the WebView's back/forward state in the fragment state; onCreateView restores
            // it.
            web.saveState(outState);
        }
    }

    public Map getCookies() {
        // Cookies of the page currently shown; the map is empty when nothing is loaded.
        return parseCookies(getCurrentUrl());
    }

    /**
     * Splits the cookie string that CookieManager returns for the URL on semicolons, and each part
     * on its first =. "a=1; b=x=y; c" gives a=1, b=x=y and c mapped to an empty string; a repeated
     * name keeps its last value.
     */
    public Map parseCookies(String url) {
        Map<String, String> map = new HashMap<>();

        if (!isEmpty(url)) {
            String allCookiesString = CookieManager.getInstance().getCookie(url);
            if (allCookiesString != null) {
                for (String each : allCookiesString.split(";")) {
                    String[] pair = each.trim().split("=", 2);
                    map.put(pair[0].trim(), pair.length == 2 ? pair[1].trim() : "");
                }
            }
        }

        return map;
    }

    public String getPageTitle() {
        WebView web = getWebView();
        return web != null ? web.getTitle() : null;
    }

    public Uri getCurrentUri() {
        String url = getCurrentUrl();
        // Null when no page is loaded.
        return url != null ? Uri.parse(url) : null;
    }

    public String getCurrentUrl() {
        WebView web = getWebView();
        return web != null ? web.getUrl() : null;
    }


    /**
     * Returns whether cookie polling should continue. While unauthorized on an internal URL,
     * non-empty boobs and ring cookies are stored as credentials and the user loader restarts.
     * Traced: unauthorized with both cookies returns false; unauthorized on an external URL
     * returns true; already authorized returns false.
     */
    public final boolean handleCookieAuthUrl(String url) {
        boolean handled = false;

        if (!authSession.isAuthorized()) {
            Uri uri = Uri.parse(url);
            if (NavigationUtils.isInternalUri(uri)) {

                Map cookies = parseCookies(url);
                String boobsCookie = (String) cookies.get("boobs");
                String ringCookie = (String) cookies.get("ring");

                if (!isEmpty(boobsCookie) && !isEmpty(ringCookie)) {
                    handled = true;
                    authSession.setCredentials(boobsCookie, ringCookie);

                    restartUserLoader();
                }
            }
        }

        return !handled && !authSession.isAuthorized();
    }

    private void restartUserLoader() {
        // Starts or restarts loader R.id.me with loaderCallbacks, which fills in the user's id and
        // login.
        initOrRestartLoader(R.id.me, null, loaderCallbacks);
    }

    public void restoreCookies(Bundle cookies) {
        syncCookies(cookies);
    }

    public static String toSecureUrl(String domain) {
        return "https://" + (domain.charAt(0) == '.' ? domain.substring(1) : domain);
    }

    /**
     * Writes each domain's name/value pairs as cookies with path / and the domain attribute as
     * given, then flushes the cookie store so the values persist. A null bundle changes nothing.
     */
    public static void syncCookies(@Nullable Bundle cookies) {
        if (cookies != null) {
            CookieManager manager = CookieManager.getInstance();
            manager.setAcceptCookie(true);

            for (String domain : cookies.keySet()) {
                String host = toSecureUrl(domain);
                Bundle hostCookies = cookies.getBundle(domain);

                if (hostCookies != null) {
                    for (String key : hostCookies.keySet()) {
                        String value = hostCookies.getString(key);
                        String cookie = key + "=" + value + "; domain=" + domain + "; path=/";
                        manager.setCookie(host, cookie);
                    }
                }
            }
            manager.flush();
        }
    }

    public void loadWithCookies(String url, Bundle cookies) {
        // The current page becomes the Referer of the new load.
        loadUrlIfAllowed(url, cookies, getCurrentUrl());
    }

    /**
     * Asks the callbacks first, just as shouldOverrideUrlLoading does for navigation the page
     * starts. Nothing loads if the URL is refused or there is no WebView.
     */
    public void loadUrlIfAllowed(String url, Bundle cookies, @Nullable String referer) {
        WebView web = getWebView();
        if (web != null && callbacks.shouldOverrideUrl(web, url)) {
            setRefreshing(true);

            loadUrlWithReferer(web, url, cookies, referer);
            tracker.trackNavigationEvent(2131820778, url, 1L);
        }
    }

    public static void loadUrlWithReferer(@NonNull WebView view, @NonNull String url, @Nullable Bundle cookies, @Nullable String referer) {
        // Cookies are synced before loading so the first request carries them.
        syncCookies(cookies);

        // A URL starting with / is treated as a path on the site's fixed origin.
        if (url.startsWith("/")) {
            url = "https://www.classifieds.example" + url;
        }

        // A Referer header is sent only when one is given.
        if (isEmpty(referer)) {
            view.loadUrl(url);
        } else {
            Map<String, String> headers = new HashMap<>(1);
            headers.put("Referer", referer);

            view.loadUrl(url, headers);
        }

    }

    /**
     * Runs the deferred action once. The paired cancel is dropped without running, since the retry
     * answers the page itself.
     */
    public void runPendingRetry() {
        if (pendingRetry != null) {
            pendingRetry.run();
            pendingRetry = null;
        }
        pendingCancel = null;
    }

    /**
     * Drops the retry and runs the cancel once, so a deferred file input receives null instead of
     * waiting.
     */
    public void cancelPending() {
        pendingRetry = null;
        if (pendingCancel != null) {
            pendingCancel.run();
            pendingCancel = null;
        }
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 1 is the file chooser; any other code belongs to the web bridge. The
        // capture record is deleted unless the photo was handed to the page, including when no
        // callback was waiting.
        if (1 == requestCode) {
            if (Activity.RESULT_OK == resultCode) {
                tracker.trackAction(2131820802);
            }

            boolean cleanup = true;
            if (fileCallback != null) {
                cleanup = !handleFileChooserResult(fileCallback, resultCode, data, captureUri);
                fileCallback = null;
            }

            if (cleanup) {
                deleteCapturedImage(captureUri);
            }

            captureUri = null;
        } else {
            webBridge.onActivityResult(this, requestCode, resultCode, data);
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    // returns true when the captured image was handed over to the page and must be kept
    public final boolean handleFileChooserResult(ValueCallback fileCallback, int resultCode, Intent data, Uri captureUri) {
        // Branches are tried in order: one URI from the data, then several from ClipData, then the
        // camera photo on success, and anything else answers null. Only the photo branch returns
        // true. A successful camera result with no data and captureUri set delivers [captureUri]
        // and returns true; picking a file returns false, so the unused capture record is deleted.
        if ((Activity.RESULT_OK == resultCode)
                && (data != null)
                && (data.getData() != null)) {
            checkUrisAccessible(fileCallback, WebChromeClient.FileChooserParams.parseResult(resultCode, data));
        }
        else if ((Activity.RESULT_OK == resultCode)
                && (data != null)
                && (data.getClipData() != null)) {
            ClipData clipData = data.getClipData();
            List<Uri> uris = new ArrayList<>(clipData.getItemCount());
            for (int i = 0; i < clipData.getItemCount(); ++i) {
                ClipData.Item item = clipData.getItemAt(i);
                // ClipData items without a URI are skipped.
                if (item != null && item.getUri() != null) {
                    uris.add(item.getUri());
                }
            }

            checkUrisAccessible(fileCallback, uris.toArray(new Uri[0]));
        }
        // capture
        else if ((Activity.RESULT_OK == resultCode)
                && (captureUri != null)) {
            checkUrisAccessible(fileCallback, new Uri[]{captureUri});

            return true;

        }
        else {
            checkUrisAccessible(fileCallback, null);
        }

        return false;
    }

    public final void deleteCapturedImage(Uri uri) {
        try {
            // Only content URIs are deleted; null and other schemes are ignored, and failures are
            // only logged.
            if (uri != null && "content".equals(uri.getScheme())) {
                app.getContentResolver().delete(uri, null, null);
            }
        } catch (RuntimeException ex) {
            logError(TAG, "Unable to remove captured image record", ex);
        }
    }

    /**
     * Checks the URIs off the main thread with UploadAccessTask. If all can be read the page gets
     * them; otherwise a toast is shown and the page gets null. A null array counts as accessible
     * and is passed on as null, which cancels the page's upload.
     */
    public final void checkUrisAccessible(ValueCallback callback, Uri[] uris) {
        new UploadAccessTask(uris, app, value -> {
            if (booleanOrDefault((Boolean) value, false)) {
                callback.onReceiveValue(uris);
            } else {
                showToast(2131820932);
                callback.onReceiveValue(null);
            }
        }).execute();
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, final ContextMenu.ContextMenuInfo menuInfo) {
        // Builds the long-press menu from the WebView hit test. Phone numbers and e-mails can be
        // copied, images saved, and links copied. Internal links that contain an item id can also
        // be opened in an item view. Other hit types, and results without an extra, add nothing.
        if (view instanceof WebView) {
            WebView web = (WebView) view;

            WebView.HitTestResult result = web.getHitTestResult();
            if (result != null) {
                String url = result.getExtra();

                if (url != null) {
                    switch (result.getType()) {
                        // phone numbers and e-mails
                        case WebView.HitTestResult.PHONE_TYPE:
                        case WebView.HitTestResult.EMAIL_TYPE:
                            menu.setHeaderTitle(2131821052);
                            menu.add(0, 3, 0, 2131820573)
                                    .setOnMenuItemClickListener(new CopyTextMenuAction(url));
                            return;

                        // images
                        case WebView.HitTestResult.IMAGE_TYPE:
                        case WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE:
                            menu.setHeaderTitle(2131821089);
                            menu.add(0, 1, 0, 2131820583)
                                    .setOnMenuItemClickListener(new SaveImageMenuAction(url));
                            return;

                        // links
                        case WebView.HitTestResult.SRC_ANCHOR_TYPE:
                            Uri uri = Uri.parse(url);
                            // Only internal links are searched for an item id; a null path is
                            // treated as empty.
                            String itemId = NavigationUtils.isInternalUri(uri)
                                    ? NavigationUtils.extractItemId(firstNonNull(uri.getPath(), ""))
                                    : null;

                            if (itemId != null) {
                                menu.setHeaderTitle(2131821051);

                                Intent intent = navigator.bulletinViewIntent(itemId, url, web.getUrl());
                                menu.add(0, 4, 0, 2131820580)
                                        .setOnMenuItemClickListener(new OpenInMenuAction(intent));
                            } else {
                                menu.setHeaderTitle(2131821090);
                            }
                            menu.add(0, 2, 0, 2131820574)
                                    .setOnMenuItemClickListener(new CopyLinkMenuAction(url));
                            return;

                        default:
                            break;
                    }
                }
            }
        }
    }

    public void setCallbacks(FragmentCallbacks callbacks) {
        // Null is rejected. The new callbacks reach the web client, the chrome client and the JS
        // interface in the same call, so all report to the same receiver.
        this.callbacks = requireNonNull(callbacks, "FragmentCallbacks");
        webClient.setCallbacks(callbacks);
        chromeClient.setCallbacks(callbacks);
        jsInterface.setCallbacks(callbacks);
    }

    @Override
    public void goBack() {
        WebView web = getWebView();
        if (web != null) {
            // Does nothing without a WebView.
            web.goBack();
        }
    }

    @Override
    public boolean canGoBack() {
        WebView web = getWebView();
        return web != null && web.canGoBack();
    }

    public void clearHistory() {
        WebView web = getWebView();
        if (web != null) {
            web.clearHistory();
        }
    }

    @Override
    public void reload() {
        WebView web = getWebView();
        if (web != null) {
            // With no URL loaded yet, the start URL is loaded again from the arguments, with its
            // cookies and Referer; otherwise the current page is reloaded.
            if (web.getUrl() == null) {
                Bundle args = getArguments();
                String url = args.getString("url");
                if (url != null) {
                    setRefreshing(true);

                    loadUrlWithReferer(web, url, args.getBundle("cookies"), args.getString("referer"));
                }
            } else {
                setRefreshing(true);
                web.reload();
            }
        }
    }

    /**
     * Печатает документ в webview.
     */
    public final void printDocument() {
        WebView web = getWebView();
        Context context = getActivity();

        // Needs both the WebView and an activity. The print job uses WebView's own print adapter,
        // and a failure or a missing WebView or activity shows a toast.
        if (web != null && context != null) {
            try {
                PrintManager printManager = (PrintManager) context.getSystemService(Context.PRINT_SERVICE);
                requireNonNull(printManager).print(
                        "NorlaviaRu Document",
                        web.createPrintDocumentAdapter("NorlaviaRu Document"),
                        new PrintAttributes.Builder().build()
                );
            } catch (RuntimeException ex) {
                logError(TAG, "Unable to enqueue printing", ex);
                showToast(2131820931);
            }
        } else {
            showToast(2131820931);
        }
    }

    /**
     * Main-thread helper that onPageReady uses for the print override.
     */
    @UiThread
    private static void evaluateScript(@NonNull String script, @NonNull WebView web) {
        evaluateJs(script, web);
    }

    public void evaluateWrapped(String jsExpression, String jsCallId) {
        WebView web = getWebView();
        if (web != null) {
            // Wrapping the code in a function lets it use return; the returned value then goes
            // through buildCallbackScript to onResult. "return 1" with id c becomes (function()
            // {return 1})(), which is passed to onResult with 'c'.
            jsExpression = "(function() {" + jsExpression + "})()";
            jsExpression = buildCallbackScript(jsExpression, jsCallId);
            evaluateJs(jsExpression, web);
        }
    }

    public void evaluateRaw(String jsExpression) {
        WebView web = getWebView();
        if (web != null) {
            // Runs the script as is, with no result reporting.
            evaluateJs(jsExpression, web);
        }
    }

    public void subscribeEvent(String jsEvent, String jsCallId) {
        // Subscribes to a jQuery document event and passes the event name itself back as the
        // result.
        subscribeWith(jsEvent, jsEvent, jsCallId);
    }

    public final void subscribeWith(String jsEvent, String jsEventArgs, String jsCallId) {
        // Each time the event fires, jsEventArgs is sent to onResult as a quoted string along with
        // the call id.
        String script = buildCallbackScript("'" + jsEventArgs + "'", jsCallId);
        bindDocumentEvent(jsEvent, script, jsCallId);
    }

    public final void bindDocumentEvent(String event, String script, String jsCallId) {
        // Binds the script as a jQuery document handler for the named event.
        script = "jQuery(document).on('" + event + "', function(){" + script + "})";
        runWhenJqueryReady(script, jsCallId);
    }

    public void runWhenJqueryReady(String script, String jsCallId) {
        WebView web = getWebView();

        if (web == null) {
            return;
        }

        // Retries every 100 ms until jQuery is defined, then runs the script in jQuery's ready
        // handler. The inner wrap reports the script's result or error under the call id, and
        // evaluateWrapped adds an outer wrap with the same id.
        script = buildCallbackScript("(function(){" + script + "})()", jsCallId);
        script = "(function () {"
                + "var subscribe = function(){"
                + "if (typeof jQuery !== 'undefined') {jQuery(function(){"
                + script
                + "});} else {setTimeout(subscribe, 100);}};"
                + "subscribe();})();";

        evaluateWrapped(script, jsCallId);
    }

    public final void addJsInterfaces(WebView web) {
        // Scripts use these names: BzrWebView appears in buildCallbackScript and in onPageReady's
        // print override. onCreateView adds both before the first load.
        web.addJavascriptInterface(jsInterface, "BzrWebView");
        web.addJavascriptInterface(analyticsBridge, "BzrAppAnalytics");
    }

    /**
     * Takes key/value pairs, replaces those keys in the current page's query, and loads the result
     * with the old URL as Referer. Old values are removed by a regex on the encoded key, which
     * leaves the separators in place. For ?a=1&b=2 and ("a", "5") the query becomes &b=2 and then
     * gains a=5. Pairs with an empty key or value are not appended.
     */
    public void appendQueryParams(String... data) {
        if (data != null && data.length >= 2) {
            WebView web = getWebView();
            if (web != null) {
                String url = getCurrentUrl();
                if (url != null) {
                    Uri uri = Uri.parse(url);
                    Uri.Builder builder = uri.buildUpon();

                    String params = uri.getEncodedQuery();
                    if (!isEmpty(params)) {
                        for (int i = 0; i < data.length; i += 2) {
                            String key = data[i];

                            if (!isEmpty(key)) {
                                String regex = Pattern.quote(Uri.encode(key)) + "=[^&#]*";
                                params = params.replaceAll(regex, "");
                            }

                        }
                        builder.encodedQuery(params);
                    }

                    for (int i = 0; i < data.length; i += 2) {
                        String key = data[i];
                        String value = data[i + 1];

                        if (!isEmpty(key) && !isEmpty(value)) {
                            builder.appendQueryParameter(key, value);
                        }
                    }

                    setRefreshing(true);
                    loadUrlWithReferer(web, builder.build().toString(), null, url);
                }
            }
        }
    }

    public void setScrollEnabled(boolean enabled) {
        // Does nothing without a WebView.
        NestedScrollWebView web = getWebView();
        if (web != null) {
            web.setNestedScrollingEnabled(enabled);
        }
    }

    public static void evaluateJs(@NonNull String script, @NonNull WebView web) {
        // Every script evaluation passes through here. checkUiThread is called first, and the
        // return value is discarded because results come back through BzrWebView instead.
        checkUiThread();
        web.evaluateJavascript(script, null);
    }

    /**
     * Checks in the background that every selected URI can be read. The first unreadable URI makes
     * the result FALSE, and a null array gives TRUE.
     */
    public static class UploadAccessTask extends BackgroundTask {

        public final Uri[] uris;
        public final App app;

        public UploadAccessTask(Uri[] uris, App app, ResultCallback callback) {
            super(callback);
            this.uris = uris;
            this.app = app;
        }

        @Override
        public Boolean runInBackground() {
            if (uris != null) {
                for (Uri uri : uris) {
                    if (!isAccessible(uri)) {
                        return Boolean.FALSE;
                    }
                }
            }
            return Boolean.TRUE;
        }

        // checks that at least one byte can be read from the uri
        public final boolean isAccessible(Uri uri) {
            // Content URIs must also resolve to a file path through UriUtils. A null URI, a null
            // stream, an empty file, or any IO or runtime failure counts as not accessible.
            try {
                if (uri != null
                        && (!"content".equals(uri.getScheme()) || UriUtils.getFilePath(uri, app) != null)) {
                    try (InputStream stream = app.getContentResolver().openInputStream(uri)) {
                        return stream != null && stream.read() >= 0;
                    }
                }
                return false;
            } catch (IOException | RuntimeException ex) {
                logError(getLogTag(), "Upload uri is not accessible", ex);
                return false;
            }
        }
    }

    /**
     * Lets ChromeClient trigger the web client's once-per-load page hooks.
     */
    private static void callReadyHook(@NonNull FragmentWebViewClient client, @NonNull WebView web) {
        client.onPageReady(web);
    }


    /**
     * Shared tag for the static nested classes.
     */
    static String getLogTag() {
        return TAG;
    }

    /**
     * Static accessors through which the nested classes reach the fragment's fields and the shared
     * hooks.
     */
    private static FragmentWebViewClient getWebClient(EmbeddedWebFragment fragment) {
        return fragment.webClient;
    }

    private static AtomicBoolean getRouteAvailable(EmbeddedWebFragment fragment) {
        return fragment.routeAvailable;
    }

    private static View.OnClickListener getRetryListener(EmbeddedWebFragment fragment) {
        return fragment.retryListener;
    }

    private static WebBridge getWebBridge() {
        return webBridge;
    }

    private static TapHighlightInjector getTapHighlightHook() {
        return tapHighlightHook;
    }

    private static HistoryHook getHistoryHook() {
        return historyHook;
    }

    private static SessionHook getSessionHook() {
        return sessionHook;
    }

    private static WebRequestInterceptor getRequestInterceptor(EmbeddedWebFragment fragment) {
        return fragment.requestInterceptor;
    }
}
