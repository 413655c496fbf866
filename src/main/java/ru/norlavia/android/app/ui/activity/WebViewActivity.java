/*
 * Shows one site page in an EmbeddedWebFragment and serves as the base for the other web screens.
 * The target URL travels in intent extras; loadInitialUrl picks it up, asks shouldOverrideUrl
 * whether to load it, and either shows the fragment or finishes. Once a page is ready its URL is
 * written back into the intent as LAST_URL, which later loads prefer, and pageLoaded flips so
 * finishIfNoHistory stops closing the screen. Fragment callbacks, back handling, the storage
 * permission prompt and activity results all act on the fragment found in the fragment manager at
 * call time, and they do nothing when it is missing.
 */
package ru.norlavia.android.app.ui.activity;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.WebView;

import com.google.android.material.snackbar.Snackbar;

import java.util.Objects;

import permissions.PermissionHandler;
import permissions.StoragePermissionPrompt;

import ru.norlavia.android.app.R;
import ru.norlavia.android.app.ui.common.activity.BaseActivity;
import ru.norlavia.android.app.ui.common.fragment.EmbeddedWebFragment;
import ru.norlavia.android.app.util.NavigationUtils;
import ru.norlavia.android.app.util.StringUtils;
import ru.norlavia.android.app.util.SysUtils;

public class WebViewActivity extends BaseActivity implements EmbeddedWebFragment.FragmentCallbacks {

    /**
     * Replaced on every isUiReady call and read back in onRequestPermissionsResult; it stays null
     * until isUiReady runs.
     */
    public PermissionHandler storagePermission;
    /**
     * Set once the first page reports ready and never reset; finishIfNoHistory reads it.
     */
    public boolean pageLoaded = false;

    public static Intent createNotificationIntent(Context context,
                                                  String url,
                                                  int notificationId) {

        // The notification id travels in the intent so loadInitialUrl can cancel that notification
        // when the page opens; 0 means none.
        return createWebIntent(context, url, null).putExtra("ru.norlavia.android.app.extra.NOTIFICATION_ID", notificationId);
    }

    public static Intent createWebIntent(Context context, String url, String referer) {
        return putUrlExtras(new Intent(context, WebViewActivity.class), url, referer);
    }

    public static Intent putUrlExtras(Intent intent, String url, String referer) {
        final Uri uri = Uri.parse(url);
        url = uri.isRelative() ? "https://www.classifieds.example" + url : url;
        intent.putExtra("ru.norlavia.android.app.extra.URL", url);
        intent.putExtra("ru.norlavia.android.app.extra.REFERER", referer);
        intent.setData(uri);
        return intent;
    }

    /**
     * Returning true means the URL should load in this WebView. Subclasses override this rule, and
     * loadInitialUrl calls it with a null view.
     */
    @Override
    public boolean shouldOverrideUrl(WebView view, String url) {
        if (NavigationUtils.handleUrl(this, url, getUrlOrReferer())) {
            return true;
        }
        finishIfNoHistory();
        return false;
    }

    @Override
    public void onPageReady(WebView view) {
        // Null views and empty URLs are skipped, so pageLoaded and LAST_URL change only for a real
        // page.
        if (view == null) return;
        final String url = view.getUrl();
        if (StringUtils.isEmpty(url)) return;

        // saveLastUrl below stores it in the intent, so loadInitialUrl reopens the last page.
        NavigationUtils.ignoreLink(this, url);
        pageLoaded = true;
        saveLastUrl(url);
        analytics.finishTiming(getTitleResId(), R.string.analytics_event_ui_ready, url);

        // The outdated-WebView hint appears only on this one help page.
        if ("https://www.classifieds.example/question/mobile_app".equals(url)) {
            showWebViewUpdateSnackbar(view);
        }

        // The current search history also receives the page URL, so it follows the page the user
        // actually reached.
        appComponent.getSearchHistoryFactory().getCurrent().setLastUrl(url);
    }

    @Override
    public void onJsError(String errorMessage, String callId) {
    }

    @Override
    public void onTitleChanged(WebView view, String title) {
        setToolbarSubtitle(title);
    }

    @Override
    public boolean isUiReady() {
        // Each call creates a new prompt and keeps it in the field. It reports ready only when
        // storage permission is already held; otherwise it starts the request and returns false.
        storagePermission = new StoragePermissionPrompt(this, getContentContainer());
        if (storagePermission.hasPermissions()) {
            return true;
        }

        storagePermission.request();
        return false;
    }

    /*
     * EmbeddedWebFragment.FragmentCallbacks
     */

    @Override
    public void onProgressChanged(WebView view, int newProgress) {
    }

    @Override
    public void onPageCommitted(WebView view) {
    }

    @Override
    public void onJsResult(String result, String callId) {
    }

    /*
     * Methods
     */

    public final void cancelNotification() {
        // 0 is the getIntExtra default when no notification id was passed, so nothing is cancelled
        // for ordinary opens.
        final int notificationId = getNotificationId();
        if (notificationId != 0) {
            Objects.requireNonNull((NotificationManager) getSystemService(
                    Context.NOTIFICATION_SERVICE)).cancel(notificationId);
        }
    }

    public void finishIfNoHistory() {
        EmbeddedWebFragment fragment = getEmbeddedFragment();
        // Finishes when there is no fragment at all, or when no page ever became ready and the
        // WebView has nothing to go back to. Once any page is ready, a rejected link leaves the
        // screen open.
        if (fragment == null || (!pageLoaded && !fragment.canGoBack())) {
            finish();
        }
    }

    public String getPageTitle() {
        EmbeddedWebFragment fragment = getEmbeddedFragment();
        if (fragment != null) {
            return fragment.getPageTitle();
        }
        return null;
    }

    public String getCurrentUrl() {
        EmbeddedWebFragment fragment = getEmbeddedFragment();
        if (fragment != null) {
            return fragment.getCurrentUrl();
        }
        return null;
    }

    /**
     * Before a fragment exists this falls back to the intent's REFERER extra, which may itself be
     * null.
     */
    public String getUrlOrReferer() {
        String currentUrl = getCurrentUrl();
        if (currentUrl != null) {
            return currentUrl;
        }
        return getReferer();
    }

    /**
     * Return last opened url (could be null if never loaded).
     */
    public String getLastUrl() {
        return getIntent().getStringExtra("ru.norlavia.android.app.extra.LAST_URL");
    }

    /*
     * Activity
     */

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only request code 1 is handled here. On success it loads the URL returned in the result,
        // or the current one, prefixing a leading "/" with the site origin and passing the context
        // params. Any other result goes back one page, or finishes when there is no history.
        if (1 == requestCode) {
            EmbeddedWebFragment fragment = getEmbeddedFragment();
            if (fragment != null) {
                if (Activity.RESULT_OK == resultCode) {
                    final String url;
                    if (data != null && data.hasExtra("ru.norlavia.android.app.extra.URL")) {
                        url = data.getStringExtra("ru.norlavia.android.app.extra.URL");
                    } else {
                        url = fragment.getCurrentUrl();
                    }
                    if (url != null) {
                        fragment.loadWithCookies(url.startsWith("/")
                                        ? "https://www.classifieds.example" + url : url,
                                NavigationUtils.buildParamsForContext(app)
                        );
                    }
                } else if (fragment.canGoBack()) {
                    fragment.goBack();
                } else {
                    finish();
                }
            }
        }
        // Super runs for every request code, including 1.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        // An open drawer takes the back press first, then WebView history, and only then the
        // default activity back behaviour.
        if (isDrawerOpen()) {
            closeDrawer();
            return;
        }

        final EmbeddedWebFragment fragment = getEmbeddedFragment();
        if (fragment != null && fragment.canGoBack()) {
            fragment.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Navigation is set up before loadInitialUrl, which may finish the activity at once.
        setUpNavigationIntent(BaseActivity.backIntent);
        loadInitialUrl(savedInstanceState);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.webview_options, menu);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onNewIntent(final Intent intent) {
        // Main-action intents are ignored, so relaunching keeps the current page. Any other intent
        // replaces the stored one, which drops LAST_URL, and loads its URL as a fresh start with a
        // null state.
        if (!Intent.ACTION_MAIN.equals(intent.getAction())) {
            super.onNewIntent(intent);
            setIntent(intent);
            loadInitialUrl(null);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_toolbar_refresh) {
            analytics.trackAction(R.string.analytics_event_clicked_reopen);

            final EmbeddedWebFragment fragment = getEmbeddedFragment();
            if (fragment != null) {
                fragment.reload();
            }
            return true;
        } else if (item.getItemId() == R.id.menu_toolbar_copy_link) {
            final String url = getCurrentUrl();
            if (url != null) {
                // A RuntimeException from analytics or the clipboard is only logged. The item
                // still returns true so the base menu handling does not run.
                try {
                    analytics.trackActionEvent(R.string.analytics_event_view, url, 1L);
                    NavigationUtils.copyToClipboard(app, url);
                    showToast(R.string.common_url_copied);
                } catch (RuntimeException e) {
                    SysUtils.logDebug(this, "Unable to copy to clipboard", e);
                }
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {

        if (storagePermission != null) {
            // handleResult gets two actions on the current fragment: the first runs its pending
            // retry, the second cancels it. Both are skipped when no fragment is attached, and
            // nothing happens before isUiReady has created the prompt.
            storagePermission.handleResult(
                    requestCode,
                    () -> SysUtils.acceptIfNotNull(getEmbeddedFragment(), EmbeddedWebFragment::runPendingRetry),
                    () -> SysUtils.acceptIfNotNull(getEmbeddedFragment(), EmbeddedWebFragment::cancelPending));
        }

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (getCurrentUrl() != null) {
            analytics.setAttribute("url", getCurrentUrl());
        }
    }

    /*
     * Helpers
     */

    public final int getNotificationId() {
        return getIntent().getIntExtra("ru.norlavia.android.app.extra.NOTIFICATION_ID", 0);
    }

    public String getReferer() {
        return getIntent().getStringExtra("ru.norlavia.android.app.extra.REFERER");
    }

    public String getIntentUrl() {
        return getIntent().getStringExtra("ru.norlavia.android.app.extra.URL");
    }

    public int getTitleResId() {
        return R.string.activity_title_web_view;
    }

    /**
     * Looked up again on every call, so callers must expect null before the fragment is added or
     * after it is removed.
     */
    public EmbeddedWebFragment getEmbeddedFragment() {
        return EmbeddedWebFragment.findInstance(getSupportFragmentManager());
    }

    /**
     * LAST_URL wins over the URL extra, and an empty result finishes the activity. The fragment is
     * added only on a fresh start; with saved state, the restored fragment manager already holds
     * it. The subclass's shouldOverrideUrl decides whether the fragment is shown at all.
     */
    public final void loadInitialUrl(Bundle savedInstanceState) {
        analytics.startTiming(getTitleResId());
        cancelNotification();

        String url = getLastUrl();
        if (StringUtils.isEmpty(url)) {
            url = getIntentUrl();
        }

        final Bundle params = NavigationUtils.buildParamsForContext(app);
        final String referer = getReferer();
        if (StringUtils.isEmpty(url)) {
            finish();
            return;
        }

        if (savedInstanceState == null) {
            if (shouldOverrideUrl(null, url)) {
                EmbeddedWebFragment.showInContainer(getSupportFragmentManager(), R.id.content_layout, url, params, referer);
            } else {
                finish();
            }
        }

        // Opening the mobile-app help path highlights drawer item 10, whichever extra supplied the
        // URL.
        if (NavigationUtils.isSamePath("/question/mobile_app", Uri.parse(url).getEncodedPath())) {
            selectDrawerItem(10);
        }
    }

    public final void showWebViewUpdateSnackbar(WebView view) {
        if (SysUtils.isOutdatedWebView(view)) {
            // The snackbar stays until it is dismissed, and its action opens the store page for
            // the system WebView package.
            Snackbar.make(getContentContainer(),
                            "Устарел компонент WebView и может работать некорректно.",
                            Snackbar.LENGTH_INDEFINITE)
                    .setAction("Обновить", v -> openIntent(
                            NavigationUtils.createMarketIntent("com.google.android.webview"))
                    )
                    .show();
        }
    }

    public final void saveLastUrl(String url) {
        // The URL is kept only on the current intent object, so setIntent in onNewIntent discards
        // it.
        getIntent().putExtra("ru.norlavia.android.app.extra.LAST_URL", url);
    }
}
