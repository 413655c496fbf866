package webhook;

import ru.norlavia.android.app.ui.common.fragment.EmbeddedWebFragment;
import ru.norlavia.android.app.util.NavigationUtils;

/**
 * Page hook of EmbeddedWebFragment: copies the page's ring cookie into the auth session after
 * each committed page and each script result, so the app's requests use the ring the site set.
 */
public class SessionHook {

    public void onPageCommitted(EmbeddedWebFragment fragment) {
        syncSession(fragment);
    }

    public void onJsResult(EmbeddedWebFragment fragment, String json) {
        syncSession(fragment);
    }

    public final void syncSession(EmbeddedWebFragment fragment) {
        if (fragment != null) {
            NavigationUtils.syncRingParam(fragment, fragment.authSession);
        }
    }
}
