/*
 * Connects a SearchView and its menu item to a suggestion adapter, a remote loader and the stored
 * query history. The constructor builds the listeners and installs them on the view, and the
 * expand listener is installed last. Typing and expanding both go through scheduleRefresh, which
 * posts the single refreshTask on the shared handler. When that task runs, it either fills the
 * adapter with a locally built list or hands the typed text to the loader. Submitting records the
 * query in history before the activity handles it, and clicking a suggestion hands its item to the
 * activity.
 */
package app.search;

import android.app.SearchManager;
import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.view.MenuItem;

import androidx.appcompat.widget.SearchView;
import androidx.core.view.MenuItemCompat;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import app.auth.AuthSession;
import app.norlavia.ViewUtils;
import app.prefs.SearchHistoryFactory;

import app.adapter.SuggestionItemAdapter;

import loaders.SearchLoader;

import app.model.SuggestionItem;

import ru.norlavia.android.app.R;
import ru.norlavia.android.app.ui.activity.MainActivity;
import ru.norlavia.android.app.util.MainHandler;
import ru.norlavia.android.app.util.StringUtils;
import ru.norlavia.android.app.util.SysUtils;

/**
 * Handles integration between search view and suggestions provider.
 */
public class SearchSuggestionController {

  /**
   * Two fixed shortcut entries with icons, which buildSuggestions puts ahead of history entries
   * only when authSession reports an authorized user.
   */
  public static final List<SuggestionItem>
    defaultItems = SysUtils.unmodifiableListOf(new SuggestionItem[]{
      new SuggestionItem("Подписки", "", "https://www.classifieds.example/personal/searches", R.drawable.icon_subscribe),
      new SuggestionItem("Избранное", "", "https://www.classifieds.example/personal/bookmark", R.drawable.icon_fav)
    });

  public final Handler handler;

  /**
   * One shared instance, so removeCallbacks in scheduleRefresh and clearSuggestions can find and
   * cancel the task that is still pending.
   */
  public final RefreshRunnable refreshTask;

  public final MainActivity activity;

  public final SearchView searchView;

  public final MenuItem menuItem;

  public final SearchLoader searchLoader;

  public final SuggestionItemAdapter suggestionsAdapter;

  public final SearchView.OnQueryTextListener queryListener;

  public final SearchView.OnSuggestionListener suggestionListener;

  public final AuthSession authSession;

  public final SearchHistoryFactory historyStore;

  /**
   * When false, RefreshRunnable never calls the loader and always shows the local list.
   */
  public final boolean suggestionsEnabled;

  public SearchSuggestionController(
    MainActivity activity,
    SearchView searchView,
    MenuItem menuItem,
    SuggestionItemAdapter suggestionsAdapter,
    SearchLoader searchLoader,
    AuthSession authSession,
    SearchHistoryFactory historyStore,
    boolean suggestionsEnabled
  ) {

      this.handler = new MainHandler();
      this.refreshTask = new RefreshRunnable();
      // The anonymous listeners capture the constructor parameters, not the fields, so building
      // them before the fields are assigned is harmless.
      this.queryListener = new SearchView.OnQueryTextListener() {

          public boolean onQueryTextChange(String query) {

              scheduleRefresh();
              // Returning false leaves the SearchView's default handling of the text change in
              // place.
              return false;
          }

          public boolean onQueryTextSubmit(String query) {

              ViewUtils.hideKeyboard(searchView);
              MenuItemCompat.collapseActionView(menuItem);

              if (!StringUtils.isEmpty(query)) {
                  historyStore.getCurrent().addQueryHistory(query);
              }

              // The activity's result decides whether the SearchView treats the submit as handled;
              // false lets the view run its default search action.
              return activity.handleFind(query);
          }
      };
      this.suggestionListener = new SearchView.OnSuggestionListener() {
          public boolean onSuggestionSelect(int position) {

              return false;
          }

          public boolean onSuggestionClick(int position) {

              // The view collapses before the lookup, so it collapses even when the position has
              // no item.
              menuItem.collapseActionView();

              SuggestionItem item = suggestionsAdapter.getSuggestion(position);
              // A missing item returns false, so the SearchView falls back to its default click
              // handling.
              if (item == null) {
                  return false;
              }

              return activity.handleNavigation(item);
          }
      };
      this.activity = activity;
      this.searchView = searchView;
      this.menuItem = menuItem;
      this.searchLoader = searchLoader;
      this.authSession = authSession;
      this.historyStore = historyStore;
      this.suggestionsEnabled = suggestionsEnabled;
      this.suggestionsAdapter = suggestionsAdapter;

      // A missing SearchManager becomes an exception through requireNonNull and is only logged, so
      // the listeners below are still installed.
      try {
          SearchManager searchManager = (SearchManager) activity.getSystemService(Context.SEARCH_SERVICE);
          searchView.setSearchableInfo(
                  Objects.requireNonNull(searchManager)
                          .getSearchableInfo(activity.getComponentName()));
      } catch (RuntimeException e) {
          SysUtils.logDebug(this, "Unable to set searchable", e);
      }

      searchView.setOnQueryTextListener(queryListener);
      searchView.setSuggestionsAdapter(suggestionsAdapter);
      searchView.setOnSuggestionListener(suggestionListener);

      // The expand listener reads the handler, view and activity fields, so it is installed only
      // after all of them are assigned.
      menuItem.setOnActionExpandListener(new SearchActionExpandListener(this));
  }

    // Debounces suggestion refresh while the user types.
    public final void scheduleRefresh() {

        // Example: changes at 0, 200 and 400 ms each cancel the pending task, so the refresh runs
        // once, at 900 ms.
        handler.removeCallbacks(refreshTask);
        handler.postDelayed(refreshTask, 500L);
    }

    /**
     * Builds the local list: the defaults when authorized, then one item per history query in the
     * order the history returns. Each item links to the directory address with the query added as
     * an encoded parameter, so "red bike" becomes query=red%20bike. With no history and no
     * authorization, the list is empty.
     */
    public final List buildSuggestions() {

        List result = new ArrayList();

        if (authSession.isAuthorized()) {
            result.addAll(defaultItems);
        }

        String[] queries = historyStore.getCurrent().getQueryHistory();
        Uri baseUrl = Uri.parse("https://www.classifieds.example/dir");

        for (String query : queries) {
            Uri.Builder ub = baseUrl.buildUpon();
            ub.appendQueryParameter("query", query);

            // History items use the three-argument constructor, so unlike the defaults they carry
            // no icon.
            SuggestionItem item = new SuggestionItem(query, "", ub.build().toString());
            result.add(item);
        }

        return result;
    }

    /**
     * The pending refresh is cancelled before the cursor is dropped, so a refresh that was already
     * queued cannot refill the adapter afterwards.
     */
    public void clearSuggestions() {

        handler.removeCallbacks(refreshTask);
        suggestionsAdapter.swapCursor(null);
    }

    public final class RefreshRunnable implements Runnable {

        public void run() {

            // Outside the home section, the loader's query and the adapter's suggestions are both
            // cleared instead of refreshed.
            if (!activity.isHomeSection()) {
                searchLoader.setQuery(null);
                suggestionsAdapter.setSuggestions(null);
                return;
            }

            CharSequence editable = searchView.getQuery();

            // Empty text or disabled remote suggestions fall back to the local list. Otherwise the
            // loader reloads for the typed text.
            if (StringUtils.isEmpty(editable) || !suggestionsEnabled) {
                suggestionsAdapter.setSuggestions(buildSuggestions());

            } else {
                String query = editable.toString();
                // setQuery returns the loader, and onContentChanged then asks it to reload for the
                // new text.
                searchLoader.setQuery(query).onContentChanged();
            }
        }
    }
}
