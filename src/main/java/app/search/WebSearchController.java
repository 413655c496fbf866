/*
 * Connects a menu SearchView to remote suggestions and to query values read from an embedded web
 * page. setupMenu assigns searchView and searchMenuItem and installs the listeners, and
 * initSuggestionsLoader stores the loader. Until both have run, refreshes and autocomplete URLs
 * are ignored through null checks. registerScripts asks the page for an autocomplete URL and the
 * current query. onJsResult sends the URL to the loader and the query into the view. Typing posts
 * RefreshTask after a debounce, and the task sends the text to the loader, whose results
 * loaderCallbacks put into the adapter.
 */
package app.search;

import android.app.Activity;
import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.widget.SearchView;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import app.adapter.SearchCursorAdapter;

import loaders.ListLoaderCallbacks;
import app.loader.SuggestionLoader;

import provider.Future;

import java.util.Objects;

import app.norlavia.ViewUtils;

import ru.norlavia.android.app.R;
import ru.norlavia.android.app.ui.common.fragment.EmbeddedWebFragment;
import ru.norlavia.android.app.util.MainHandler;
import ru.norlavia.android.app.util.StringUtils;
import ru.norlavia.android.app.util.SysUtils;

public class WebSearchController {

    public final Handler handler;

    /**
     * One shared instance, so removeCallbacks can cancel the refresh that is still pending.
     */
    public final RefreshTask refreshTask;

    public final Activity activity;

    public final SearchCallbacks callbacks;

    public final ListLoaderCallbacks loaderCallbacks;

    public final SearchCursorAdapter suggestionsAdapter;

    /**
     * Stays null until initSuggestionsLoader runs, so loadAutocompleteUrl and RefreshTask do no
     * work before then.
     */
    public SuggestionLoader suggestionsLoader;

    /**
     * Stays null until setupMenu finds the action view, and each method that uses it checks for
     * null first.
     */
    public SearchView searchView;

    public MenuItem searchMenuItem;

    public WebSearchController(final Activity activity, SearchCallbacks callbacks) {

        this.handler = new MainHandler();
        this.refreshTask = new RefreshTask();
        this.loaderCallbacks = new ListLoaderCallbacks() {
            @Override
            public void onDataLoaded(Future future) {

                try {
                    // Any failure, whether from get or from the cast to String[], clears the
                    // suggestions instead of propagating.
                    String[] array = (String[]) future.get();
                    suggestionsAdapter.setSuggestions(array);

                } catch (Exception e) {
                    suggestionsAdapter.setSuggestions(null);
                }
            }

            @Override
            public void onDataReset() {
                suggestionsAdapter.setSuggestions(null);
            }

            @Override
            public Loader onCreateLoader(int id, Bundle args) {

                // The loader id is not checked; every request creates a SuggestionLoader.
                return new SuggestionLoader(activity);
            }
        };
        this.activity = activity;
        this.callbacks = callbacks;
        // The adapter exists from construction, so setupMenu can attach it and the callbacks can
        // fill it at any time.
        this.suggestionsAdapter = new SearchCursorAdapter(activity);
    }

    // Debounces suggestion refresh while the user types.
    public final void scheduleRefresh() {

        handler.removeCallbacks(refreshTask);
        handler.postDelayed(refreshTask, 500L);
    }

    /**
     * Both results come back through onJsResult: the first under "autocomplete_url", either the
     * page's URL string or 'no_url', and the second under "viewdir_query", either the query or
     * null on any script error.
     */
    public void registerScripts(EmbeddedWebFragment webFragment) {

        String script = "if (typeof mobileappAutocompleteUrl == 'string') {" +
                " return mobileappAutocompleteUrl } else { return 'no_url' }";
        webFragment.runWhenJqueryReady(script, "autocomplete_url");

        script = "try { return (baza && baza.AppBridge && baza.AppBridge.getViewDirQuery) ?" +
                " baza.AppBridge.getViewDirQuery() : null;} catch(e) { return null; }";
        webFragment.evaluateWrapped(script, "viewdir_query");
    }

    /**
     * The two keys are checked independently; any other key is ignored.
     */
    public void onJsResult(String result, String key) {

        if ("viewdir_query".equals(key)) {

            if (searchView == null) {
                return;
            }

            final String query = normalizeQuery(result);

            // If the page reports no query, getUrlQuery is used. If both are empty the text is left
            // as it is.
            if (StringUtils.isEmpty(query)) {
                final String urlQuery = callbacks.getUrlQuery();

                if (!StringUtils.isEmpty(urlQuery)) {
                    handler.post(() -> searchView.setQuery(urlQuery, false));
                }

            } else {
                handler.post(() -> searchView.setQuery(query, false));
            }
        }

        // Only a result that contains "/autocomplete.json" is used as a URL, so the 'no_url'
        // answer and null are dropped.
        if ("autocomplete_url".equals(key) && result != null && result.contains("/autocomplete.json")) {

            loadAutocompleteUrl(result);
        }
    }

    // Maps a JS "null" result to null and strips surrounding double quotes.
    public static String normalizeQuery(String result) {

        if (result == null) {
            return null;
        }

        if ("null".equals(result)) {
            return null;
        }

        // Example: "\"shoes\"" becomes "shoes" and "\"\"" becomes an empty string, while a lone
        // quote (length 1) is returned unchanged.
        if (result.length() >= 2 && result.startsWith("\"") && result.endsWith("\"")) {
            return result.substring(1, result.length() - 1);
        }

        return result;
    }

    /**
     * A URL that arrives before initSuggestionsLoader is not stored anywhere, so it is lost.
     */
    public final void loadAutocompleteUrl(String url) {

        if (suggestionsLoader != null) {
            suggestionsLoader.setUrl(url).onContentChanged();
        }
    }

    public void initSuggestionsLoader(LoaderManager manager) {

        // initLoader reuses an existing loader for this id and only otherwise calls
        // onCreateLoader; the result is cast to SuggestionLoader.
        suggestionsLoader = (SuggestionLoader) manager.initLoader(R.id.dir_ac_loader, null, loaderCallbacks);
    }

    public void setupMenu(Menu menu) {

        searchMenuItem = menu.findItem(R.id.actionSearch);
        if (searchMenuItem == null) {
            return;
        }

        // If the item exists but has no action view, searchMenuItem is set while searchView stays
        // null, and the setup below is skipped.
        searchView = (SearchView) searchMenuItem.getActionView();

        if (searchView == null) {
            return;
        }

        try {
            SearchManager sm = (SearchManager) activity.getSystemService(Context.SEARCH_SERVICE);
            SearchableInfo info = Objects.requireNonNull(sm).getSearchableInfo(activity.getComponentName());

            searchView.setSearchableInfo(info);

        } catch (RuntimeException e) {
            SysUtils.logDebug(this, "Unable to set searchable", e);
        }

        searchView.setSuggestionsAdapter(suggestionsAdapter);
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                if (searchView != null) {
                    ViewUtils.hideKeyboard(searchView);
                }
                if (searchMenuItem != null) {
                    searchMenuItem.collapseActionView();
                }
                // The host's result decides whether the submit counts as handled.
                return callbacks.onQuerySubmit(query);
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                scheduleRefresh();
                return false;
            }
        });
        searchView.setOnSuggestionListener(new SearchView.OnSuggestionListener() {
            @Override
            public boolean onSuggestionSelect(int position) {
                return false;
            }

            @Override
            public boolean onSuggestionClick(int position) {

                String query = suggestionsAdapter.getSuggestion(position);
                if (query == null) {
                    return false;
                }

                if (searchView != null) {
                    // Passing true submits the text, so the click goes through onQueryTextSubmit:
                    // the keyboard is hidden, the item collapses and the host receives the query.
                    searchView.setQuery(query, true);
                }

                return true;
            }
        });
        searchMenuItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                activity.invalidateOptionsMenu();
                return true;
            }

            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                scheduleRefresh();
                // This reuses the script and key from registerScripts, so the page's current query
                // is fetched again each time the item expands.
                callbacks.evaluateScript("try { return (baza && baza.AppBridge && baza.AppBridge.getViewDirQuery) ?"
                        + " baza.AppBridge.getViewDirQuery() : null;} catch(e) { return null; }", "viewdir_query");
                return true;
            }
        });
    }

    public void clearSuggestions() {

        handler.removeCallbacks(refreshTask);
        suggestionsAdapter.swapCursor(null);
    }

    public void applyIntentQuery(Intent intent) {

        if (searchView != null) {
            // Submits immediately through the same listener as typed queries; before setupMenu it
            // does nothing.
            searchView.setQuery(intent.getStringExtra("query"), true);
        }
    }

    public final class RefreshTask implements Runnable {

        public void run() {

            if (searchView == null || suggestionsLoader == null) {
                return;
            }

            CharSequence editable = searchView.getQuery();

            // Empty text clears the shown suggestions and the loader's query without starting a
            // reload.
            if (StringUtils.isEmpty(editable)) {
                suggestionsAdapter.setSuggestions(null);
                suggestionsLoader.setQuery(null);

            } else {
                String query = editable.toString();
                suggestionsLoader.setQuery(query).onContentChanged();
            }
        }
    }

    /**
     * Host operations the controller needs: handling a submitted query, supplying a fallback query
     * for the view, and running a page script whose result is reported back under the given key.
     */
    public interface SearchCallbacks {

        boolean onQuerySubmit(String query);

        String getUrlQuery();

        void evaluateScript(String script, String key);
    }
}
