/*
 * Drives a SearchSuggestionController from the search menu item's expand and collapse events,
 * using the controller's shared handler, view and activity.
 */
package app.search;

import android.view.MenuItem;

import ru.norlavia.android.app.util.StringUtils;

public class SearchActionExpandListener
  implements MenuItem.OnActionExpandListener {

  public final SearchSuggestionController controller;

  public SearchActionExpandListener(SearchSuggestionController controller) {
    this.controller = controller;
  }

  public boolean onMenuItemActionExpand(MenuItem item) {
    controller.scheduleRefresh();

    String query = controller.activity.getFindQuery();

    if (!StringUtils.isEmpty(query)) {
      // Posting defers the text update to a later handler pass, and false fills the field without
      // submitting it.
      controller.handler.post(() -> controller.searchView.setQuery(query, false));
    }

    // Returning true lets the expansion go ahead.
    return true;
  }

  public boolean onMenuItemActionCollapse(MenuItem item) {
    controller.activity.invalidateOptionsMenu();
    return true;
  }
}
