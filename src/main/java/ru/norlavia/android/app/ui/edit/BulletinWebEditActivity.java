/*
 * Web view screen for editing one bulletin. createIntent builds the edit page URL from the numeric
 * id and keeps the id in the intent. Link interception compares the id in any edit-page link with
 * that stored id and blocks reopening the same form. On creation it prompts for storage permission
 * when it is missing and forwards permission results to the prompt ahead of the base class. Each
 * resume reports the bulletin screen to analytics.
 */
package ru.norlavia.android.app.ui.edit;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;

import java.util.Locale;
import java.util.regex.Matcher;

import permissions.PermissionHandler;
import permissions.StoragePermissionPrompt;
import app.norlavia.SiteUrls;

import ru.norlavia.android.app.R;
import ru.norlavia.android.app.ui.activity.OnePageWebViewActivity;
import ru.norlavia.android.app.ui.activity.WebViewActivity;
import ru.norlavia.android.app.util.StringUtils;
import ru.norlavia.android.app.util.SysUtils;

public class BulletinWebEditActivity extends OnePageWebViewActivity {
    public PermissionHandler permissionHandler;

    public static Intent createIntent(Context context,
                                      int bulletinId,
                                      String referer) {
        Intent intent = new Intent(context, BulletinWebEditActivity.class);
        String url = String.format(Locale.ENGLISH, "https://www.classifieds.example/bulletin/%d/edit",
                bulletinId);
        return WebViewActivity.putUrlExtras(intent, url, referer)
                .putExtra("ru.norlavia.android.app.extra.BULLETIN_SID", bulletinId);
    }

    @Override
    public int getTitleResId() {
        return R.string.drawer_edit_bulletin;
    }

    @Override
    public boolean shouldOverrideUrl(WebView view, String url) {
        Uri uri = Uri.parse(url);
        // Only the encoded path is matched, so the host and the query play no part.
        Matcher matcher = StringUtils.matcher(SiteUrls.editPattern, uri.getEncodedPath());
        if (matcher.find()) {
            // An absent group 1 becomes 0. With id 42 stored, a matched path capturing 42 is
            // blocked and one capturing 43 goes to the base handling.
            int bulletinSid = Integer.parseInt(SysUtils.firstNonNull(matcher.group(1), "0"));
            // Both sides fall back to 0, so an intent without the extra blocks any matched link
            // that captures no id.
            if (bulletinSid == getIntent().getIntExtra("ru.norlavia.android.app.extra.BULLETIN_SID", 0)) {
                // не даём повторно открыть страницу редактирования этого же объявления
                return true;
            }
        }
        return super.shouldOverrideUrl(view, url);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The prompt is given the content container along with the activity.
        permissionHandler = new StoragePermissionPrompt(this, getContentContainer());
        if (!permissionHandler.hasPermissions()) {
            permissionHandler.request();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (permissionHandler != null) {
            // Only the request code is forwarded; the permission names and grant results are
            // passed as null.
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
