/*
 * A nested-scrolling WebView that logs runtime exceptions from loading URLs, drawing and editor
 * checks instead of throwing them, and wraps each input connection in SafeInputConnection. A
 * static counter shared by all instances tracks how many are resumed, because pauseTimers and
 * resumeTimers act on every WebView in the process, not just this one.
 */
package ru.norlavia.android.app.ui.common.view.webview;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;

import com.telefonica.nestedscrollwebview.NestedScrollWebView;

import inputconnection.SafeInputConnection;

import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import ru.norlavia.android.app.util.SysUtils;

public class WebView extends NestedScrollWebView {

    public static final String TAG = "WebView";

    /**
     * Number of instances that are between onResume and onPause.
     */
    public static final AtomicInteger resumedCount = new AtomicInteger(0);


    public WebView(Context context) {
        super(context);
    }

    public WebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public WebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void loadUrl(String url) {
        try {
            super.loadUrl(url);
        } catch (RuntimeException ex) {
            SysUtils.logError(TAG, "Unable to load url", ex);
        }
    }

    @Override
    public void loadUrl(String url, Map additionalHttpHeaders) {
        try {
            super.loadUrl(url, additionalHttpHeaders);
        } catch (RuntimeException ex) {
            SysUtils.logError(TAG, "Unable to load url", ex);
        }
    }

    @Override
    public boolean onCheckIsTextEditor() {
        try {
            return super.onCheckIsTextEditor();
        } catch (RuntimeException ex) {
            SysUtils.logDebug(this, "onCheckIsTextEditor failed", ex);
            return false;
        }
    }

    @Override
    public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
        InputConnection con = super.onCreateInputConnection(outAttrs);

        // A null connection stays null instead of being wrapped.
        return (con != null) ? new SafeInputConnection(con) : null;
    }

    @Override
    public void onDraw(Canvas canvas) {
        try {
            super.onDraw(canvas);
        } catch (RuntimeException ex) {
            // A frame that fails to draw is logged and skipped.
            SysUtils.logError(TAG, "Unable draw frame", ex);

        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pauses timers only when the last resumed instance pauses, so one view pausing does not
        // stop scripts in another that is still resumed.
        if (resumedCount.decrementAndGet() == 0) {
            pauseTimers();
        }
    }

    @Override
    public void onResume() {
        // The first instance to resume restarts timers before its own resume runs. Example: two
        // views resume (0 to 1 resumes timers, 1 to 2 does not); one pauses (2 to 1, timers keep
        // running); the other pauses (1 to 0, timers stop).
        if (resumedCount.getAndIncrement() == 0) {
            resumeTimers();
        }
        super.onResume();
    }
}
