/*
 * Reads and writes the "find" query parameter in the URL of the currently selected embedded web
 * tab; both methods return null or false when no tab fragment is current.
 */
package app.fragments;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ru.norlavia.android.app.ui.common.fragment.EmbeddedWebFragment;
import ru.norlavia.android.app.ui.common.fragment.TabsFragment;
import ru.norlavia.android.app.util.StringUtils;

public abstract class EmbeddedWebSearchFragment
    extends TabsFragment
{

    /**
     * Captures the value up to the next & or #; for "…?find=red%20car&page=2", group 1 is
     * "red%20car".
     */
    public static final Pattern findPattern = Pattern.compile("find=([^&#]+)");

    public String getFindQuery() {
        final EmbeddedWebFragment fragment = getCurrentFragment();
        if (fragment == null) {
            return null;
        }
        final String currentUrl = fragment.getCurrentUrl();
        if (currentUrl == null) {
            return null;
        }
        final Matcher matcher = findPattern.matcher(currentUrl);
        if (matcher.find()) {
            // Only the first match is used, and its raw text is passed through
            // StringUtils.urlDecode.
            return StringUtils.urlDecode(matcher.group(1));
        }
        return null;
    }

    public boolean search(String query) {
        final EmbeddedWebFragment fragment = getCurrentFragment();
        if (fragment == null) {
            return false;
        }
        // Sets find to the query and passes page with a null value.
        fragment.appendQueryParams("find", query, "page", null);
        return true;
    }

}
