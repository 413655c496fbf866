package web;

import android.app.Activity;
import android.webkit.WebView;

import androidx.annotation.Nullable;

import app.deeplink.DeepLinkRouter;

import ru.norlavia.android.app.ui.common.fragment.EmbeddedWebFragment;
import ru.norlavia.android.app.util.NavigationUtils;

/**
 * Link handling of a web screen that already shows its page fragment (DirViewActivity,
 * BulletinViewActivity): bulletin links open the bulletin screen, other links go through the deep-link
 * rules and, when they stay on the site, open a web screen; the calling screen closes itself when it
 * has no history. Screens whose fragment is not there yet navigate through NavigationUtils directly.
 */
public class WebViewHelper {

    @Nullable
    public EmbeddedWebFragment fragment;

    public static boolean isSupported(@Nullable EmbeddedWebFragment fragment) {
        return fragment != null;
    }

    public void handleLink(Activity activity, @Nullable WebView view, @Nullable EmbeddedWebFragment fragment,
                           DeepLinkRouter router, String bulletinId, String url, String referer) {
        attach(fragment);
        NavigationUtils.startIntent(activity, router.bulletinViewIntent(bulletinId, url, referer));
    }

    public void openUrl(Activity activity, @Nullable WebView view, @Nullable EmbeddedWebFragment fragment,
                        DeepLinkRouter router, String url, String referer) {
        attach(fragment);
        if (NavigationUtils.handleUrl(activity, url, referer)) {
            NavigationUtils.startIntent(activity, router.webIntentWithReferer(url, referer));
        }
    }

    /**
     * Returns true when the page event was the helper's own and is consumed; no page event is.
     */
    public boolean onJsEvent(@Nullable String event) {
        return false;
    }

    public void attach(@Nullable EmbeddedWebFragment fragment) {
        this.fragment = fragment;
    }

    public void detach(@Nullable EmbeddedWebFragment fragment) {
        if (this.fragment == fragment) {
            this.fragment = null;
        }
    }
}
