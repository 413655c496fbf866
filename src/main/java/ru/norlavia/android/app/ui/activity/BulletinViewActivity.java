/*
 * Shows one bulletin, identified by a sid extra, in the embedded web view and mirrors its bookmark
 * state in the toolbar. After each page commit the activity subscribes to bookmark events and
 * reads the a.doBookmark link; onJsResult turns the results into the three-state bookmarked flag,
 * which onPrepareOptionsMenu uses to show the add or remove item. The menu actions click that link
 * through JS, so the page makes the change and reports back. Link handling keeps links to this
 * bulletin and a list of service paths in place, opens other pages through WebViewHelper when it
 * is supported or through navigator intents otherwise, and then finishes if there is no history.
 */
package ru.norlavia.android.app.ui.activity;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.WebView;

import app.analytics.AnalyticsLogger;

import app.prefs.AppPrefs;

import web.WebViewHelper;

import permissions.PushPermissionPrompt;

import app.norlavia.RateAppDialog;

import geo.City;

import ru.norlavia.android.app.R;
import ru.norlavia.android.app.ui.common.fragment.EmbeddedWebFragment;
import ru.norlavia.android.app.util.NavigationUtils;
import ru.norlavia.android.app.util.SysUtils;
import ru.norlavia.android.app.util.StringUtils;

public class BulletinViewActivity extends WebViewActivity {

    public final AppPrefs appPrefs = appComponent.getAppPrefs();
    public final AnalyticsLogger statistics = appComponent.getAnalyticsLogger();
    /**
     * Set in onCreate before super.onCreate, and never null afterwards because a missing extra
     * becomes "0".
     */
    public String bulletinSid;
    public String bulletinId;
    public MenuItem addBookmarkItem;
    public MenuItem removeBookmarkItem;
    /**
     * The href of the page's bookmark link; until it is known, clickBookmarkLink does nothing.
     */
    public String bookmarkUrl = null;
    /**
     * Null means unknown, which hides both bookmark items; true or false shows only the matching
     * item.
     */
    public Boolean bookmarked = null;

    public PushPermissionPrompt pushPermission;
    public WebViewHelper webViewHelper;

    /**
     * Both the sid and the URL must be non-empty.
     */
    public static Intent createIntent(Context context, String bulletinSid, String url,
                                      String referer) {
        SysUtils.checkNotEmpty(bulletinSid);
        SysUtils.checkNotEmpty(url);

        return putUrlExtras(new Intent(context, BulletinViewActivity.class), url, referer)
                .putExtra("ru.norlavia.android.app.extra.BULLETIN_SID", bulletinSid)
                .putExtra("ru.norlavia.android.app.extra.TRANSITION_ENTER", R.anim.slide_in_right)
                .putExtra("ru.norlavia.android.app.extra.TRANSITION_EXIT", android.R.anim.fade_out);
    }

    /**
     * Derived once from the last path segment of the intent URL, keeping only the last 100
     * characters; for example, a 130-character segment keeps characters 30 to 129. A null segment
     * is not cached, so it is recomputed on the next call.
     */
    public final String getBulletinId() {
        String id = bulletinId;
        if (id == null) {
            String url = getIntentUrl();
            if (StringUtils.isEmpty(url)) {
                return null;
            }
            id = Uri.parse(url).getLastPathSegment();
            if (id != null && id.length() > 100) {
                id = id.substring(id.length() - 100);
            }
        }
        bulletinId = id;
        return bulletinId;
    }

    public final String getBulletinUrl() {
        return getIntentUrl();
    }

    /*
        Действие аналогично нажатию на a.doBookmark
     */
    public final void clickBookmarkLink() {
        EmbeddedWebFragment fragment = getEmbeddedFragment();
        // The tag jsBookmark tells onJsResult that the returned href was read before the click
        // toggled it.
        if (fragment != null && bookmarkUrl != null) {
            String js = "var link = document.querySelector('a.doBookmark'); " +
                    "if (link != null) { link.click(); return link.href; } else { return ''; }";
            fragment.runWhenJqueryReady(js, "jsBookmark");
        }
    }

    public final void reportBookmarkAdded() {
        statistics.trackAction(R.string.action_add_bookmark);
        // The rating is 10 for an added bookmark and 1 for a removed one.
        statistics.trackRating(10, "bulletin", getBulletinId());
    }

    public final void reportBulletinShare() {
        statistics.trackActionEvent(R.string.action_share_navigation, "", 0L);
        statistics.trackShare("bulletin", getBulletinId());
    }

    public final void reportBookmarkRemoved() {
        statistics.trackAction(R.string.action_remove_bookmark);
        statistics.trackRating(1, "bulletin", getBulletinId());
    }

    public final void reportBulletinView() {
        statistics.trackContentView("bulletin", getBulletinId());
    }

    public final void shareBulletin() {
        String url = getBulletinUrl();
        if (!StringUtils.isEmpty(url)) {
            String title = EmbeddedWebFragment.getPageTitle(getSupportFragmentManager());
            // The share text is the URL, followed by a space and the page title when the title is
            // non-empty.
            String name = url + (StringUtils.isEmpty(title) ? "" : " " + title);
            SysUtils.startActivitySafely(this, Intent.createChooser(SysUtils.createShareIntent(name), null));
        }
    }

    public final void showRateAppDialog() {
        try {
            // Shown at most once: the pref is set after show, and the dialog is skipped while one
            // with its tag is already attached. A RuntimeException is logged and leaves the pref
            // unset.
            if (!appPrefs.wasRateAppShown()
                    && getFragmentByTag(RateAppDialog.TAG) == null) {
                new RateAppDialog().show(getSupportFragmentManager(), RateAppDialog.TAG);
                appPrefs.setRateAppWasShown(true);
            }
        } catch (RuntimeException e) {
            SysUtils.logDebug(this, "Unable to show dialog", e);
        }
    }

    @Override
    public boolean shouldOverrideUrl(WebView view, String url) {
        final Uri uri = Uri.parse(url);
        String origin = getUrlOrReferer();
        String path = uri.getEncodedPath();

        if (NavigationUtils.isInternalUri(uri) && !StringUtils.isEmpty(path)) {
            String sid = NavigationUtils.extractItemId(path);
            if (sid != null) {
                // A link back to this same bulletin returns true and opens nothing.
                if (bulletinSid.equals(sid)) {
                    return true;
                }
                if (webViewHelper != null) {
                    webViewHelper.handleLink(this, view, getEmbeddedFragment(), navigator, sid, url, origin);
                } else {
                    NavigationUtils.startIntent(this, navigator.bulletinViewIntent(sid, url, origin));
                }
                // After another bulletin is opened, this screen finishes when it has no web
                // history.
                finishIfNoHistory();
                return false;
            }
            // These bookmark, verify, dialog-toggle and petition paths of this bulletin also
            // return true instead of starting a screen.
            if (path.startsWith("/bookmark/")
                    || path.equals("/verify")
                    || path.startsWith("/bulletin/" + bulletinSid + "/prohibitDialogs")
                    || path.startsWith("/bulletin/" + bulletinSid + "/allowDialogs")
                    || path.startsWith("/personal/messaging/hide-dialog")
                    || path.startsWith("/personal/messaging/show-dialog")
                    || path.startsWith("/bulletin/" + bulletinSid + "/petition")) {
                return true;
            }
            if (webViewHelper != null) {
                webViewHelper.openUrl(this, view, getEmbeddedFragment(), navigator, url, origin);
            } else if (NavigationUtils.handleUrl(this, url, origin)) {
                NavigationUtils.startIntent(this, navigator.webIntentWithReferer(url, origin));
            }
        } else {
            if (NavigationUtils.handleUrl(this, url, origin)) {
                NavigationUtils.startIntent(this, navigator.webIntentWithReferer(url, origin));
            }
        }

        finishIfNoHistory();
        return false;
    }

    @Override
    public void onPageReady(WebView view) {
        super.onPageReady(view);
        String url = view.getUrl();
        if (StringUtils.isEmpty(url)) {
            return;
        }
        Uri uri = Uri.parse(url);
        String path = uri.getEncodedPath();

        // When the ready page is this bulletin, earlier web history is cleared.
        if (NavigationUtils.isInternalUri(uri) && !StringUtils.isEmpty(path)) {
            String sid = NavigationUtils.extractItemId(path);
            if (bulletinSid.equals(sid)) {
                SysUtils.acceptIfNotNull(getEmbeddedFragment(),
                        fragment -> fragment.clearHistory());
            }
        }
    }

    /**
     * JS errors are ignored.
     */
    @Override
    public void onJsError(String error, String tag) {

    }

    @Override
    public void onTitleChanged(WebView view, String title) {
        super.onTitleChanged(view, title);
        // The task description takes the page title only when this activity is the task root.
        if (isTaskRoot()) {
            setTaskDescription(new ActivityManager.TaskDescription(title,
                    null, getResources().getColor(R.color.task_description)));
        }
    }

    @Override
    public void onPageCommitted(WebView view) {
        super.onPageCommitted(view);
        EmbeddedWebFragment fragment = getEmbeddedFragment();
        // Runs on every commit. The link query uses an empty tag, so onJsResult reads the href as
        // the current state.
        if (fragment != null) {
            fragment.subscribeEvent("web-view:bookmark:added", "");
            fragment.subscribeEvent("web-view:bookmark:removed", "");
            fragment.runWhenJqueryReady("var link = document.querySelector('a.doBookmark'); "
                    + "return link != null ? link.href : ''", "");
        }
    }

    @Override
    public void onJsResult(String result, String tag) {
        // Helper events are checked first and consume the result.
        if (webViewHelper != null && webViewHelper.onJsEvent(result)) {
            return;
        }

        // Worked case: with an empty tag, an href containing /remove means bookmarked is true.
        // With tag jsBookmark the same href means the click has just removed the bookmark, so
        // bookmarked is false. Push is offered only once a bookmark link has been seen.
        if (result != null && result.contains("/bookmark")) {
            bookmarkUrl = result;
            // возвращается /bookmark или /bookmark/<id>/remove
            bookmarked = "jsBookmark".equals(tag) != bookmarkUrl.contains("/remove");
            supportInvalidateOptionsMenu();
            if (pushPermission != null) {
                pushPermission.enablePush(this);
            }

        } else if ("web-view:bookmark:added".equals(result)) {
            bookmarked = true;
            supportInvalidateOptionsMenu();

        } else if ("web-view:bookmark:removed".equals(result)) {
            bookmarked = false;
            supportInvalidateOptionsMenu();
        }
    }

    @Override
    public void onBackPressed() {
        // Back closes the drawer first; navigation is tracked only when it goes on to the
        // superclass.
        if (isDrawerOpen()) {
            closeDrawer();
        } else {
            statistics.trackNavigation(R.string.stat_action_navigation_back_system);
            super.onBackPressed();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Read before super.onCreate, and replaced with "0" when empty, so the bulletinSid.equals
        // calls never see null.
        bulletinSid = getIntent().getStringExtra("ru.norlavia.android.app.extra.BULLETIN_SID");
        if (StringUtils.isEmpty(bulletinSid)) {
            bulletinSid = "0";
            SysUtils.logError(BulletinViewActivity.class.getSimpleName(), "No bulletin sid!", null);
        }
        super.onCreate(savedInstanceState);
        reportBulletinView();
        // Without a helper, navigation falls back to NavigationUtils intents.
        webViewHelper = WebViewHelper.isSupported(getEmbeddedFragment()) ? new WebViewHelper() : null;
        // Unlike in AuthActivity, push is not enabled here; that waits until onJsResult finds a
        // bookmark link.
        pushPermission = new PushPermissionPrompt(this, getContentContainer());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.activity_bulletin, menu);

        addBookmarkItem = menu.findItem(R.id.add_bookmark);
        removeBookmarkItem = menu.findItem(R.id.remove_bookmark);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Analytics are reported before the page confirms the change, and the rate dialog follows
        // the add only.
        if (item.getItemId() == R.id.add_bookmark) {
            reportBookmarkAdded();
            clickBookmarkLink();
            showRateAppDialog();
            return true;

        } else if (item.getItemId() == R.id.remove_bookmark) {
            reportBookmarkRemoved();
            clickBookmarkLink();
            return true;

        } else if (item.getItemId() == R.id.share) {
            reportBulletinShare();
            shareBulletin();
            return true;

        } else if (item.getItemId() == android.R.id.home) {
            // Up is only tracked; the superclass handles it.
            statistics.trackNavigation(R.string.stat_action_navigation_up);
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pairs with attach in onResume, so the helper is bound only while the activity is in the
        // foreground.
        if (webViewHelper != null) {
            webViewHelper.detach(getEmbeddedFragment());
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Visibility is recomputed from bookmarked after each supportInvalidateOptionsMenu.
        if (addBookmarkItem != null) {
            addBookmarkItem.setVisible(bookmarked != null && !bookmarked);
        }
        if (removeBookmarkItem != null) {
            removeBookmarkItem.setVisible(bookmarked != null && bookmarked);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (pushPermission != null) {
            pushPermission.handleGrantedPush(requestCode, this);
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (webViewHelper != null) {
            webViewHelper.attach(getEmbeddedFragment());
        }
    }

    @Override
    public int getTitleResId() {
        return R.string.bulletin;
    }

    @Override
    public void onGeoSelected(int geoId, City.GeoType geoType) {
    }
}
