/*
 * Hosts a directory listing page in the embedded web view and ties it to native search, region
 * choice and sharing. Page callbacks (commit, ready, title change, JS results), menu creation and
 * resume all feed recordQuery, which saves the current URL and title as the last search while the
 * screen is resumed. A geo-selected broadcast, registered in onViewsReady and unregistered in
 * onCleanup, reloads the page through syncFragmentUrl. The reloadPending flag that reload may set
 * is consumed by the next onPageReady to clear history. The geo picker is started with request
 * code 2, and onActivityResult stores its answer in preferences, while shouldOverrideUrl sorts
 * link clicks into bulletin, in-place and external routes.
 */
package ru.norlavia.android.app.ui.activity;

import app.auth.AuthSession;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.WebView;

import web.WebViewHelper;

import geo.City;

import app.norlavia.SiteUrls;
import app.log.ObjectUtils;
import app.prefs.AppPrefs;
import app.search.WebSearchController;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ru.norlavia.android.app.R;
import ru.norlavia.android.app.ui.common.fragment.EmbeddedWebFragment;
import ru.norlavia.android.app.util.NavigationUtils;
import ru.norlavia.android.app.util.StringUtils;
import ru.norlavia.android.app.util.SysUtils;

public class DirViewActivity extends WebViewActivity implements WebSearchController.SearchCallbacks {
    /**
     * Tried in array order by extractQuery, so a query= parameter wins over a /+/ path segment
     * when a URL has both; each pattern captures its text into group 1.
     */
    public static final Pattern[] queryPatterns;
    static {
        queryPatterns = new Pattern[] {
            Pattern.compile("query=([^&#]+)"),
            Pattern.compile("/\\+/([^/]+)")
        };
    }

    public static final IntentFilter geoSelectedFilter = new IntentFilter("ru.norlavia.android.app.broadcast.GEO_SELECTED");

    public final AuthSession authSession = appComponent.getAuthSession();

    public final AppPrefs appPrefs = appComponent.getAppPrefs();
    public final WebSearchController searchController = new WebSearchController(this, this);

    /**
     * True only between onResume and onPause; recordQuery does nothing while it is false, so pages
     * loading in the background leave the last search untouched.
     */
    public final AtomicBoolean resumed = new AtomicBoolean(false);
    /**
     * Set by syncFragmentUrl when it strips a geo prefix, then read and cleared with getAndSet in
     * onPageReady, so history is cleared once, after the reloaded page is ready.
     */
    public final AtomicBoolean reloadPending = new AtomicBoolean(false);
    public final BroadcastReceiver geoReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Any broadcast matching geoSelectedFilter reloads the current page; the intent's
            // contents are not read.
            handleGeoBroadcast(DirViewActivity.this);
        }
    };

    /**
     * Null when WebViewHelper.isSupported rejects the fragment in onCreate; every use checks for
     * null, and bulletin links then open through a navigator intent instead.
     */
    public WebViewHelper webViewHelper;

    public static Intent createWebIntent(Context context, String url, String referer) {
        SysUtils.checkNotEmpty(url);
        return WebViewActivity.putUrlExtras(new Intent(context, DirViewActivity.class), url, referer)
            .putExtra("ru.norlavia.android.app.extra.TRANSITION_ENTER", R.anim.app_slide_in_top)
            .putExtra("ru.norlavia.android.app.extra.TRANSITION_EXIT", android.R.anim.fade_out);
    }

    public static boolean handleGeoBroadcast(DirViewActivity activity) {
        return activity.syncFragmentUrl();
    }

    @Override
    public int getTitleResId() {
        return R.string.loading;
    }

    @Override
    public void onCleanup() {
        super.onCleanup();
        // Paired with the registration in onViewsReady, so the receiver stops reloading pages once
        // cleanup has run.
        broadcastManager.unregisterReceiver(geoReceiver);
    }

    @Override
    public void onViewsReady() {
        broadcastManager.registerReceiver(geoReceiver, geoSelectedFilter);
        super.onViewsReady();
    }

    @Override
    public boolean shouldOverrideUrl(WebView view, String url) {
        Uri uri = Uri.parse(url);
        String referer = getUrlOrReferer();
        boolean internalUri = NavigationUtils.isInternalUri(uri);
        // Only links NavigationUtils judges internal are checked against the site patterns below;
        // all others go straight to the general handler at the end.
        if (internalUri) {
            String path = uri.getEncodedPath();
            Matcher bulletinMatcher = StringUtils.matcher(SiteUrls.htmlBulletinPattern, path);
            if (bulletinMatcher.find()) {
                // If group 1 did not take part in the match, group(1) is null and the id falls
                // back to "0".
                String bulletinId = SysUtils.firstNonNull(bulletinMatcher.group(1), "0");
                // The helper gets the web view, fragment and navigator to handle the bulletin link
                // itself; without a helper a bulletin screen intent is started, and either way
                // false keeps this page from loading the link.
                if (webViewHelper != null) {
                    webViewHelper.handleLink(this, view, getEmbeddedFragment(), navigator, bulletinId, url, referer);
                } else {
                    NavigationUtils.startIntent(this, navigator.bulletinViewIntent(bulletinId, url, referer));
                }
                return false;
            }
            // Location, saved-search and main-page paths each return true, the value
            // OnePageWebViewActivity also returns to show a page in place, so these links stay in
            // this web view.
            if (NavigationUtils.handleLocationLink(this, path)) {
                return true;
            }
            if (StringUtils.matcher(SiteUrls.savedSearchPattern, path).find()) {
                return true;
            }
            if (NavigationUtils.isMainPath(path, app)) {
                return true;
            }
        }
        // For any other link, a web screen with the referer is started only when handleUrl returns
        // true; then this screen closes if it has no history, and false stops the load here.
        if (NavigationUtils.handleUrl(this, url, referer)) {
            NavigationUtils.startIntent(this, navigator.webIntentWithReferer(url, referer));
        }
        finishIfNoHistory();
        return false;
    }

    @Override
    public void onTitleChanged(final WebView view, final String title) {
        super.onTitleChanged(view, title);
        recordQuery();
    }

    @Override
    public void onPageCommitted(WebView view) {
        super.onPageCommitted(view);
        EmbeddedWebFragment fragment = getEmbeddedFragment();
        if (fragment != null) {
            // Subscribing on each commit lets the search-complete event of the newly committed
            // page reach onJsResult, where it triggers recordQuery.
            fragment.subscribeEvent("asyncViewdir.searchComplete", "");
            searchController.registerScripts(fragment);
        }
    }

    @Override
    public void onPageReady(WebView view) {
        super.onPageReady(view);
        recordQuery();
        reportDirView();
        EmbeddedWebFragment fragment = getEmbeddedFragment();
        if (fragment != null) {
            NavigationUtils.syncRingParam(fragment, authSession);
            // History is cleared only on the first ready page after a path-changing
            // syncFragmentUrl, so Back does not lead to the pages loaded before that reload.
            if (reloadPending.getAndSet(false)) {
                fragment.clearHistory();
            }
        }
    }

    @Override
    public void onJsResult(String event, String key) {
        super.onJsResult(event, key);
        // Pairs with the subscription in onPageCommitted; every event, this one included, is also
        // passed on to the helper and the search controller.
        if ("asyncViewdir.searchComplete".equals(event)) {
            recordQuery();
        }
        if (webViewHelper != null) {
            webViewHelper.onJsEvent(event);
        }
        searchController.onJsResult(event, key);
    }

    @Override
    public boolean onQuerySubmit(String query) {
        EmbeddedWebFragment fragment = getEmbeddedFragment();
        if (fragment != null) {
            // Sets the query parameter and passes page with a null value; the search action is
            // counted only when a fragment is there to receive it, and true is returned either
            // way.
            fragment.appendQueryParams("query", query, "page", null);
            analytics.trackAction(R.string.stat_act_search);
        }
        return true;
    }

    @Override
    public void onGeoSelected(int geoId, City.GeoType geoType) {
    }

    @Override
    public void evaluateScript(String script, String key) {
        EmbeddedWebFragment fragment = getEmbeddedFragment();
        if (fragment != null) {
            fragment.evaluateWrapped(script, key);
        }
    }

    @Override
    public String getUrlQuery() {
        return extractQuery(getCurrentUrl());
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Code 2 matches the geo picker started from the action_geo menu item; results of other
        // requests only reach super.
        if (2 == requestCode && RESULT_OK == resultCode) {
            int geoId = data.getIntExtra("ru.norlavia.android.app.extra.GEO_ID", 0);
            City.GeoType geoType = (City.GeoType) data.getSerializableExtra("ru.norlavia.android.app.extra.GEO_TYPE");
            // GeoActivity puts both extras on success; a missing type or a negative id such as -1
            // is logged and reported with a toast instead of being saved, while id 0 passes.
            if (geoType != null && 0 <= geoId) {
                appPrefs.setSelectedGeo(geoId, geoType);
                onGeoSelected(geoId, geoType);
            } else {
                SysUtils.logError(DirViewActivity.class.getSimpleName(), "Got bad selected geo " + geoType + " " + geoId, null);
                showToast(R.string.possible_technical_error);
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        if (isDrawerOpen()) {
            closeDrawer();
        } else {
            analytics.trackNavigation(R.string.stat_nav_back_press);
            super.onBackPressed();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        selectDrawerItem(0);
        searchController.initSuggestionsLoader(getLoaders());
        // Decided once per creation; a null helper sends bulletin links through the navigator and
        // skips the attach in onResume and the event forwarding in onJsResult.
        webViewHelper = WebViewHelper.isSupported(getEmbeddedFragment()) ? new WebViewHelper() : null;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.activity_dir_view, menu);
        searchController.setupMenu(menu);
        recordQuery();
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onNewIntent(Intent intent) {
        // Search intents delivered to the running screen apply their query through the controller
        // instead of the base intent handling.
        if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
            analytics.trackAction(2131820814);
            searchController.applyIntentQuery(intent);
        } else {
            super.onNewIntent(intent);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            analytics.trackNavigation(R.string.stat_inav_up_action_bar);
            EmbeddedWebFragment fragment = getEmbeddedFragment();
            // Up goes back one page inside the web view when it can; otherwise the item falls
            // through to the base handling.
            if (fragment != null && fragment.canGoBack()) {
                fragment.goBack();
                return true;
            }
        } else if (item.getItemId() == R.id.action_geo) {
            analytics.trackAction(R.string.stat_act_dir_geo);
            // Opens the picker at the root with enabled set. Code 2 must stay in step with
            // onActivityResult.
            Intent intent = GeoActivity.newIntent(app, 0, City.GeoType.ROOT, true);
            startActivityForResult(intent, 2);
            return true;
        } else if (item.getItemId() == R.id.action_share) {
            sendDirEvent();
            shareDirUrl();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        this.searchController.clearSuggestions();
        this.resumed.set(false);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Set before the recordQuery call below, which would do nothing while resumed is false;
        // the helper is reattached to the fragment on each resume.
        this.resumed.set(true);
        analytics.trackActivityScreen(2131820829, this);
        if (webViewHelper != null) {
            webViewHelper.attach(getEmbeddedFragment());
        }
        recordQuery();
    }

    /**
     * Reloads the current page without its "#fragment" and with any geo prefix stripped. A
     * changed path sets reloadPending so the old history is cleared after load. Returns false when
     * there is no fragment or no URI.
     */
    public final boolean syncFragmentUrl() {
        EmbeddedWebFragment fragment = getEmbeddedFragment();
        if (fragment != null) {
            Uri uri = fragment.getCurrentUri();
            if (uri != null) {
                Uri.Builder builder = uri.buildUpon().fragment(null);
                String encodedPath = uri.getEncodedPath();
                String strippedPath = NavigationUtils.stripGeoPrefix(encodedPath, app);
                if (!ObjectUtils.equal(strippedPath, encodedPath)) {
                    builder.encodedPath(strippedPath);
                    reloadPending.set(true);
                }
                fragment.loadWithCookies(builder.toString(), NavigationUtils.buildParamsForContext(app));
                return true;
            }
        }
        return false;
    }

    public final void recordQuery() {
        if (resumed.get()) {
            String title = getPageTitle();
            String url = getCurrentUrl();
            // Pages with an empty URL or an error-like title are not stored, e.g. a title "Ошибка
            // сервера" is skipped.
            if (!StringUtils.isEmpty(url) && !isErrorText(title)) {
                appComponent.getSearchHistoryFactory().getCurrent().setLastSearch(url, title);
            }
        }
    }

    public final boolean isErrorText(String title) {
        // Plain case-sensitive substring checks: "Error 404" is treated as an error, while "error
        // 404" passes, since none of the listed words appears in it.
        return StringUtils.isEmpty(title)
            || title.contains("http")
            || title.contains("Не удалось")
            || title.contains("Ошибка")
            || title.contains("Error")
            || title.contains("Fail")
            || title.contains("Bad")
            || title.contains("Подтверждение");
    }

    public final String getDirUrl() {
        return getCurrentUrl();
    }

    private String getShortUrl() {
        // Passes a limit of 100 to truncatePath; the content-view and share reports use this
        // shortened URL, while the shared text uses the full one.
        return NavigationUtils.truncatePath(getCurrentUrl(), 100);
    }

    private void reportDirView() {
        String url = getShortUrl();
        if (!StringUtils.isEmpty(url)) {
            analytics.trackContentView("dir", url);
        }
    }

    private void sendDirEvent() {
        // The share action is counted even when the URL is empty.
        analytics.trackActionEvent(R.string.stat_act_dir_share, "", 0L);
        String url = getShortUrl();
        if (!StringUtils.isEmpty(url)) {
            analytics.trackShare("dir", url);
        }
    }

    /**
     * Returns null for null input or when no pattern matches. Otherwise the first captured group
     * goes through StringUtils.urlDecode.
     */
    public static String extractQuery(String input) {
        if (null == input) {
            return null;
        }
        // Example: for ...?query=red%20car&page=2 the first pattern captures red%20car, stopping
        // at the &; for a path /x/+/cars/ only the second matches and captures cars.
        for (Pattern queryPattern : queryPatterns) {
            Matcher matcher = queryPattern.matcher(input);
            if (matcher.find()) {
                String query = matcher.group(1);
                return StringUtils.urlDecode(query);
            }
        }
        return null;
    }

    private void shareDirUrl() {
        String url = getDirUrl();
        if (!StringUtils.isEmpty(url)) {
            String title = getPageTitle();
            // The shared text is the URL alone, or the URL, a space and the page title when the
            // title is not empty.
            Intent share = SysUtils.createShareIntent(url + (StringUtils.isEmpty(title) ? "" : " " + title));
            openIntent(Intent.createChooser(share, null));
        }
    }

}
