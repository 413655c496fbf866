package webhook;

import android.net.Uri;

import ru.norlavia.android.app.ui.common.fragment.EmbeddedWebFragment;
import ru.norlavia.android.app.util.NavigationUtils;

/**
 * Page hook of EmbeddedWebFragment: stores the site page now shown as the last URL of the search
 * history, both when a page is committed and when a script result arrives (pages that change their
 * URL without a load). Pages of other sites are not stored.
 */
public class HistoryHook {

    public void onPageCommitted(EmbeddedWebFragment fragment) {
        recordUrl(fragment);
    }

    public void onJsResult(EmbeddedWebFragment fragment, String json) {
        recordUrl(fragment);
    }

    public final void recordUrl(EmbeddedWebFragment fragment) {
        if (fragment != null) {
            String url = fragment.getCurrentUrl();
            if (url != null && NavigationUtils.isInternalUri(Uri.parse(url))) {
                fragment.container.getSearchHistoryFactory().getCurrent().setLastUrl(url);
            }
        }
    }
}
