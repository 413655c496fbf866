/*
 * After each ready page, runs one JS query per name in metaPropertyNames, tagged with that name;
 * onJsResult then sets the title, a grey subtitle or the title link. The title link resolves to an
 * app intent, else a web intent, and opens from both the title stub view and a menu item whose
 * visibility follows titleLinkIntent.
 */
package ru.norlavia.android.app.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.text.Html;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;

import app.norlavia.ViewUtils;

import ru.norlavia.android.app.R;
import ru.norlavia.android.app.ui.common.fragment.EmbeddedWebFragment;
import ru.norlavia.android.app.util.StringUtils;
import ru.norlavia.android.app.util.SysUtils;

/*
    Like OnePageWebViewActivity, but takes the title, subtitle and title link
    from the page's `mapp:` meta tags.
 */
public class DialogViewActivity extends OnePageWebViewActivity {

    /**
     * Each name also serves as the JS tag that onJsResult switches on.
     */
    public static final String[] metaPropertyNames =
            {"mapp:title", "mapp:subtitle", "mapp:title-link"};

    public Intent titleLinkIntent;
    public MenuItem titleLinkMenuItem;

    public static Intent createIntent(Context context, String url, String referer) {
        return putUrlExtras(new Intent(context, DialogViewActivity.class), url, referer)
                .putExtra("ru.norlavia.android.app.extra.TRANSITION_ENTER", R.anim.slide_in_right)
                .putExtra("ru.norlavia.android.app.extra.TRANSITION_EXIT", android.R.anim.fade_out);
    }

    /**
     * navigator.resolveIntent is tried first, then a web intent with the page URL as referer. If
     * both give null, the click listener is cleared and onPrepareOptionsMenu hides the item.
     */
    public final void updateTitleLink(String titleLink) {
        titleLinkIntent = navigator.resolveIntent(titleLink, getIntentUrl());
        if (titleLinkIntent == null) {
            titleLinkIntent = navigator.webIntentWithReferer(titleLink, getIntentUrl());
        }
        supportInvalidateOptionsMenu();

        View root = findViewById(R.id.v_title_stub);
        if (root != null) {
            root.setOnClickListener(titleLinkIntent == null ? null : l -> {
                SysUtils.startActivitySafely(this, titleLinkIntent);
                // A tap on the title is tracked as a common share, while the menu item is tracked
                // as a dialog share.
                analytics.trackAction(R.string.action_common_share);
            });
        }
    }

    @Override
    public void onPageReady(WebView view) {
        super.onPageReady(view);
        EmbeddedWebFragment fragment = getEmbeddedFragment();
        if (fragment != null) {
            for (String name : metaPropertyNames) {
                // A missing meta tag returns an empty string, which onJsResult ignores, so earlier
                // values stay.
                String js = "var meta = document.querySelector(\"meta[name='" + name + "']\"); " +
                        "return meta != null ? meta.getAttribute('content') : ''";
                fragment.evaluateWrapped(js, name);
            }
        }
    }

    @Override
    public void onJsResult(String result, String tag) {
        super.onJsResult(result, tag);
        switch (tag) {
            // Tags not listed here are left to the superclass only.
            case "mapp:title":
                if (!StringUtils.isEmpty(result)) {
                    setTitle(result);
                }
                break;
            case "mapp:subtitle":
                if (!StringUtils.isEmpty(result)) {
                    int color = getResources().getColor(R.color.materialGray700);
                    // The subtitle is wrapped in a font tag with the grey color in hex and
                    // rendered through Html.fromHtml.
                    String html = "<font color='" + ViewUtils.colorToHex(color) + "'>"
                            + result + "</font>";
                    setToolbarSubtitle(Html.fromHtml(html));
                }
                break;
            case "mapp:title-link":
                if (!StringUtils.isEmpty(result)) {
                    updateTitleLink(result);
                }
                break;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.activity_dialog, menu);
        titleLinkMenuItem = menu.findItem(R.id.open_title_link);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Matched against the inflated item by identity. The item is handled only while a title
        // link intent exists.
        if (titleLinkMenuItem == item && titleLinkIntent != null) {
            SysUtils.startActivitySafely(this, titleLinkIntent);
            analytics.trackAction(R.string.action_dialog_share);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (titleLinkMenuItem != null) {
            // The item stays hidden until a title link resolves to an intent.
            titleLinkMenuItem.setVisible(titleLinkIntent != null);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onResume() {
        super.onResume();
        analytics.trackActivityScreen(R.string.stat_screen_dialog, this);
    }

    @Override
    public int getTitleResId() {
        return R.string.dialog;
    }
}
