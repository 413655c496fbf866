/*
 * Adds search to a counted web pager by keeping the query in the current page's URL under the find
 * parameter. getSearchQuery reads the query back from the current fragment's URL, and search
 * writes it into that fragment's URL.
 */
package ru.norlavia.android.app.ui.fragment;

import androidx.annotation.Nullable;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ru.norlavia.android.app.ui.common.fragment.AbstractCountedWebPagerFragment;
import ru.norlavia.android.app.ui.common.fragment.EmbeddedWebFragment;
import ru.norlavia.android.app.util.StringUtils;

public abstract class AbstractSearchableCountedWebPagerFragment extends AbstractCountedWebPagerFragment {

  /**
   * Captures the value after find= up to the next & or #; for ...?find=red%20car&page=2 the group
   * is red%20car, which getSearchQuery passes to urlDecode.
   */
  public static final Pattern FIND_PATTERN = Pattern.compile("find=([^&#]+)");

  @Nullable
  public String getSearchQuery() {
    EmbeddedWebFragment fragment = getCurrentFragment();
    if (fragment == null) {
      return null;
    }

    String location = fragment.getCurrentUrl();
    if (location == null) {
      return null;
    }

    Matcher matcher = FIND_PATTERN.matcher(location);
    if (matcher.find()) {
      return StringUtils.urlDecode(matcher.group(1));
    }

    return null;
  }

  public boolean search(String query) {
    EmbeddedWebFragment fragment = getCurrentFragment();
    if (fragment != null) {
      // Given as alternating names and values, with null as the value paired with page.
      fragment.appendQueryParams(new String[]{"find", query, "page", null});
      return true;
    }
    // Without a current fragment nothing is applied and the caller gets false.
    return false;
  }
}
