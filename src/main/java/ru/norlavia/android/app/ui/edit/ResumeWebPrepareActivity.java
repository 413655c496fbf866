/*
 * Web view screen for preparing a resume from a given URL and referer. Beyond its title it only
 * adds a storage permission prompt on creation when the permission is missing, forwards permission
 * results to that prompt before the base class, and reports the bulletin screen name to analytics
 * on each resume.
 */
package ru.norlavia.android.app.ui.edit;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import permissions.PermissionHandler;
import permissions.StoragePermissionPrompt;

import ru.norlavia.android.app.R;
import ru.norlavia.android.app.ui.activity.OnePageWebViewActivity;
import ru.norlavia.android.app.ui.activity.WebViewActivity;

public class ResumeWebPrepareActivity extends OnePageWebViewActivity {
    public PermissionHandler permissionHandler;

    public static Intent createWebIntent(Context context,
                                         String url,
                                         String referer) {
        return WebViewActivity.putUrlExtras(new Intent(context, ResumeWebPrepareActivity.class), url, referer);
    }

    @Override
    public int getTitleResId() {
        return R.string.drawer_add_resume;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The prompt is created on each onCreate, and it asks for permission only when the
        // permission is not yet held.
        permissionHandler = new StoragePermissionPrompt(this, getContentContainer());
        if (!permissionHandler.hasPermissions()) {
            permissionHandler.request();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The null check covers a result that arrives while the handler is unset; only the request
        // code is passed on.
        if (permissionHandler != null) {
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
