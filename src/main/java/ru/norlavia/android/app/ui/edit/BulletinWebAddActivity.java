/*
 * Web view screen for adding a bulletin. The intent carries the page URL, the referer and a title
 * that becomes the toolbar subtitle. Link interception blocks add and service-configure links and
 * hands paths the app can open itself to NavigationUtils; other links go to the base class. On
 * creation it asks for storage permission if it is missing, and permission results reach the
 * prompt before the base class sees them.
 */
package ru.norlavia.android.app.ui.edit;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;

import permissions.PermissionHandler;
import permissions.StoragePermissionPrompt;

import ru.norlavia.android.app.R;
import ru.norlavia.android.app.ui.activity.OnePageWebViewActivity;
import ru.norlavia.android.app.ui.activity.WebViewActivity;
import ru.norlavia.android.app.util.NavigationUtils;

public class BulletinWebAddActivity extends OnePageWebViewActivity {
    /**
     * Stays null until onCreate creates it, which is why onRequestPermissionsResult checks it
     * first.
     */
    public PermissionHandler permissionHandler;

    public static Intent createIntent(Context context,
                                      String url,
                                      String title,
                                      String referer) {
        return WebViewActivity.putUrlExtras(new Intent(context, BulletinWebAddActivity.class), url, referer)
                .putExtra("ru.norlavia.android.app.extra.TITLE", title);
    }

    @Override
    public int getTitleResId() {
        return R.string.drawer_add_bulletin;
    }

    /**
     * Returns null when the intent was built without the title extra.
     */
    public final String readTitleExtra() {
        return getIntent().getStringExtra("ru.norlavia.android.app.extra.TITLE");
    }

    @Override
    public boolean shouldOverrideUrl(WebView view, String url) {
        // This is a substring test on the whole URL string, so the path, the query or the host can
        // trigger it.
        if (url.contains("/adding") || url.contains("/bulletin/service-configure")) {
            // перехватываем ссылку на добавление и не даём её загрузить
            return true;
        } else {
            String path = Uri.parse(url).getEncodedPath();
            if (NavigationUtils.handleLocationLink(this, path)) {
                // ссылка обработана приложением, не даём перейти
                return true;
            }
            // Only links that neither rule catches reach the base handling.
            return super.shouldOverrideUrl(view, url);
        }
    }

    @Override
    public void onPageReady(WebView view) {
        super.onPageReady(view);
        // Runs after super.onPageReady, so the intent's title is the last subtitle set on each
        // loaded page.
        setToolbarSubtitle(readTitleExtra());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarSubtitle(readTitleExtra());
        selectDrawerItem(9);
        permissionHandler = new StoragePermissionPrompt(this, getContentContainer());
        if (!permissionHandler.hasPermissions()) {
            permissionHandler.request();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (permissionHandler != null) {
            // Only the request code is passed on; the permission names and grant results are given
            // as null.
            permissionHandler.handleResult(requestCode, null, null);
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onResume() {
        super.onResume();
        analytics.trackActivityScreen(R.string.ga_bulletin, this);
    }
}
