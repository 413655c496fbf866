/*
 * Hosts a web page for a user's listings in the shared WebView activity, with a search box in the
 * toolbar backed by searchController. The activity feeds the controller menu setup, a suggestions
 * loader, the fragment to register scripts in, and JavaScript results. Navigation to internal URLs
 * matching SiteUrls.userPattern stays in this WebView; other URLs may be handed to a separate
 * activity. After each page commit or ready event the current URL, cut down by
 * NavigationUtils.truncatePath, is recorded as the "userdir" analytics attribute.
 */
package ru.norlavia.android.app.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.WebView;

import app.search.WebSearchController;
import app.norlavia.SiteUrls;

import ru.norlavia.android.app.R;
import ru.norlavia.android.app.ui.common.fragment.EmbeddedWebFragment;
import ru.norlavia.android.app.util.NavigationUtils;
import ru.norlavia.android.app.util.StringUtils;
import ru.norlavia.android.app.util.SysUtils;

public class UserBaseViewActivity extends WebViewActivity implements WebSearchController.SearchCallbacks {

    /**
     * Built with this activity as both context and callbacks, so the controller can call back into
     * evaluateScript and onQuerySubmit.
     */
    public final WebSearchController searchController = new WebSearchController(this, this);

    private String getShortUrl() {
        // Passes 100 to NavigationUtils.truncatePath so the "userdir" attribute is a bounded form
        // of the URL; this yields null when no fragment is attached.
        return NavigationUtils.truncatePath(getCurrentUrl(), 100);
    }

    private String getDisplayedUrl() {
        return getCurrentUrl();
    }

    /**
     * Logs the bookmark click first, so the click is counted even when there is no URL to record.
     */
    private void storeUserDir() {
        analytics.trackAction(R.string.analytics_event_clicked_bookmark);
        String dir = getShortUrl();
        if (!StringUtils.isEmpty(dir)) {
            analytics.setAttribute("userdir", dir);
        }
    }

    private void refreshUserDir() {
        String dir = getShortUrl();
        if (!StringUtils.isEmpty(dir)) {
            analytics.setAttribute("userdir", dir);
        }
    }

    private void shareUrl() {
        final String pageTitle = getPageTitle();
        final String url = getDisplayedUrl();
        if (StringUtils.isEmpty(url)) {
            return;
        }
        StringBuilder builder = new StringBuilder();
        builder.append(url);
        if (!StringUtils.isEmpty(pageTitle)) {
            builder.append(" ").append(pageTitle);
        }
        openIntent(Intent.createChooser(SysUtils.createShareIntent(builder.toString()), null));
    }

    public static Intent createWebIntent(Context context, String url, String referer) {
        // Fails fast on an empty URL, unlike the base factory, before the enter and exit animation
        // ids are attached as extras.
        SysUtils.checkNotEmpty(url);
        return WebViewActivity.putUrlExtras(new Intent(context, UserBaseViewActivity.class), url, referer)
                .putExtra("ru.norlavia.android.app.extra.TRANSITION_ENTER", R.anim.slide_in_right)
                .putExtra("ru.norlavia.android.app.extra.TRANSITION_EXIT", android.R.anim.fade_out);
    }

    /**
     * Returning true keeps the URL in this WebView. A URL also passes through here from
     * loadInitialUrl, where there is no fragment yet, so the referer falls back to the intent's
     * REFERER extra.
     */
    @Override
    public boolean shouldOverrideUrl(WebView view, String url) {
        final Uri uri = Uri.parse(url);
        final String referer = getUrlOrReferer();

        // Internal links matching the pattern stay in this WebView.
        if (NavigationUtils.isInternalUri(uri)) {
            final String relativePath = uri.getEncodedPath();
            if (StringUtils.matcher(SiteUrls.userPattern, relativePath).find()) {
                return true;
            }
        }

        // When NavigationUtils.handleUrl accepts the URL it is opened in a new activity from
        // navigator, and this WebView still declines to load it.
        if (NavigationUtils.handleUrl(this, url, referer)) {
            NavigationUtils.startIntent(this, navigator.webIntentWithReferer(url, referer));
        }

        // Closes this screen only if it never finished a page and has no back history, so a first
        // link leaving it does not leave a blank activity behind.
        finishIfNoHistory();
        return false;
    }

    @Override
    public void onPageReady(WebView view) {
        super.onPageReady(view);
        refreshUserDir();
    }

    @Override
    public String getUrlQuery() {
        return DirViewActivity.extractQuery(getCurrentUrl());
    }

    @Override
    public void onPageCommitted(WebView view) {
        // The order matters: the search-complete event is subscribed and the controller's scripts
        // are registered only once the fragment exists; a commit with no fragment does nothing.
        super.onPageCommitted(view);
        EmbeddedWebFragment fragment = getEmbeddedFragment();
        if (fragment != null) {
            fragment.subscribeEvent("asyncViewdir.searchComplete", "");
            refreshUserDir();
            searchController.registerScripts(fragment);
        }
    }

    @Override
    public void evaluateScript(String script, String key) {
        EmbeddedWebFragment fragment = getEmbeddedFragment();
        if (fragment != null) {
            // With no fragment the script is dropped, not queued.
            fragment.evaluateWrapped(script, key);
        }
    }

    @Override
    public void onJsResult(String result, String key) {
        super.onJsResult(result, key);
        searchController.onJsResult(result, key);
    }

    @Override
    public boolean onQuerySubmit(String query) {
        EmbeddedWebFragment fragment = getEmbeddedFragment();
        if (fragment != null) {
            // Adds the typed query as a URL parameter and passes null for "page". The method
            // returns true even when no fragment is attached, so the search counts as consumed
            // either way.
            fragment.appendQueryParams("query", query, "page", null);
            analytics.trackAction(R.string.analytics_event_clicked_submit_search_query);
        }
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Drawer entry 0 is highlighted for this screen. The suggestions loader is set up after
        // super.onCreate, which has already started the first page load.
        selectDrawerItem(0);
        searchController.initSuggestionsLoader(getLoaders());
    }

    @Override
    public int getTitleResId() {
        return R.string.activity_title_userbase_view;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.base_view_options, menu);
        searchController.setupMenu(menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onNewIntent(Intent intent) {
        // A search intent only reapplies its query through the controller. Calling super here
        // would replace the intent and reload the page through loadInitialUrl.
        if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
            analytics.trackAction(R.string.analytics_event_clicked_reopen_search);
            searchController.applyIntentQuery(intent);
        } else {
            super.onNewIntent(intent);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The bookmark item records the URL for analytics and then opens the share chooser; it
        // never reaches the base menu handling.
        if (item.getItemId() == R.id.menu_add_bookmark) {
            storeUserDir();
            shareUrl();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Clears suggestions on every pause so stale ones do not show on return.
        searchController.clearSuggestions();
    }

    @Override
    public void onResume() {
        super.onResume();
        analytics.trackActivityScreen(R.string.screen_view_ad, this);
    }
}
