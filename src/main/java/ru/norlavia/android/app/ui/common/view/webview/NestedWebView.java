/*
 * A WebView that takes part in nested scrolling as a child, so a parent such as a
 * CoordinatorLayout with an app bar can consume vertical drags around the page's own scrolling.
 * Nested-scrolling calls are forwarded to a NestedScrollingChildHelper. onTouchEvent turns each
 * drag into pre-scroll and scroll dispatches and corrects event coordinates for how far the view
 * itself has moved in the window.
 */
package ru.norlavia.android.app.ui.common.view.webview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.view.NestedScrollingChild;
import androidx.core.view.NestedScrollingChildHelper;

import com.google.android.material.appbar.AppBarLayout;

import ru.norlavia.android.app.util.SysUtils;

@CoordinatorLayout.DefaultBehavior(AppBarLayout.ScrollingViewBehavior.class)
public class NestedWebView extends android.webkit.WebView
        implements NestedScrollingChild {

    /**
     * Output arrays reused for every dispatch: scrollOffset receives the view's movement in the
     * window and scrollConsumed what the parent took, with index 1 holding the vertical value.
     */
    public final int[] scrollOffset = new int[2];
    public final int[] scrollConsumed = new int[2];
    public final NestedScrollingChildHelper childHelper = new NestedScrollingChildHelper(this);

    /**
     * Total movement of the view in the window during the current gesture, reset on each
     * ACTION_DOWN.
     */
    public int nestedOffsetY;
    public int lastMotionY;


    public NestedWebView(Context context) {
        super(context);
        setup();
    }

    public NestedWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setup();
    }

    public NestedWebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setup();
    }

    public final void setup() {
        setFocusable(true);
        setFocusableInTouchMode(true);

        // Enabled in every constructor, so touch handling takes the nested path by default.
        setNestedScrollingEnabled(true);
    }

    @Override
    public boolean dispatchNestedFling(float velocityX, float velocityY, boolean consumed) {
        return childHelper.dispatchNestedFling(velocityX, velocityY, consumed);
    }

    @Override
    public boolean dispatchNestedPreFling(float velocityX, float velocityY) {
        return childHelper.dispatchNestedPreFling(velocityX, velocityY);
    }

    @Override
    public boolean dispatchNestedPreScroll(int dx, int dy, int[] consumed, int[] offsetInWindow) {
        return childHelper.dispatchNestedPreScroll(dx, dy, consumed, offsetInWindow);
    }

    @Override
    public boolean dispatchNestedScroll(int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed, int[] offsetInWindow) {
        return childHelper.dispatchNestedScroll(dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed, offsetInWindow);
    }

    @Override
    public boolean hasNestedScrollingParent() {
        return childHelper.hasNestedScrollingParent();
    }

    @Override
    public boolean isNestedScrollingEnabled() {
        return childHelper.isNestedScrollingEnabled();
    }

    @Override
    public boolean onCheckIsTextEditor() {
        // A runtime exception from the platform here answers "not a text editor" instead of
        // propagating.
        try {
            return super.onCheckIsTextEditor();
        } catch (RuntimeException ex) {
            SysUtils.logDebug(this, "onCheckIsTextEditor failed", ex);
            return false;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        MotionEvent trackedEvent = null;
        boolean result = false;
        try {
            if (!isNestedScrollingEnabled()) {
                result = super.onTouchEvent(event);
                return result;
            }

            // Works on a copy so that offsetting coordinates never changes the caller's event, and
            // the finally block recycles it.
            trackedEvent = MotionEvent.obtain(event);

            int action = trackedEvent.getActionMasked();
            if (action == MotionEvent.ACTION_DOWN) {
                nestedOffsetY = 0;
            }
            // The raw y, taken before the offset, is used for the drag delta because it moves
            // together with the view as the parent scrolls.
            int y = (int) trackedEvent.getY();
            // Shifts the copy by the accumulated movement so the page sees coordinates as if the
            // view had not moved.
            trackedEvent.offsetLocation(0, nestedOffsetY);

            switch (action) {
                case MotionEvent.ACTION_DOWN:
                    result = super.onTouchEvent(trackedEvent);
                    lastMotionY = y;
                    startNestedScroll(SCROLL_AXIS_VERTICAL);
                    break;

                case MotionEvent.ACTION_MOVE:
                    // Positive when the finger moves up. Example: lastMotionY 300 and y 280 give
                    // 20. If the parent consumes 15 and the view moves up 15 (scrollOffset[1] =
                    // -15), deltaY becomes 5 and lastMotionY becomes 295.
                    int deltaY = lastMotionY - y;
                    if (dispatchNestedPreScroll(0, deltaY, scrollConsumed, scrollOffset)) {
                        deltaY -= scrollConsumed[1];
                        lastMotionY = y - scrollOffset[1];
                        trackedEvent.offsetLocation(0, -scrollOffset[1]);
                        nestedOffsetY += scrollOffset[1];
                    }
                    // Passes the remaining deltaY as unconsumed so the parent can take it after
                    // the page.
                    if (dispatchNestedScroll(0, scrollOffset[1], 0, deltaY, scrollOffset)) {
                        trackedEvent.offsetLocation(0, scrollOffset[1]);
                        nestedOffsetY += scrollOffset[1];
                        lastMotionY -= scrollOffset[1];
                    }

                    result = super.onTouchEvent(trackedEvent);
                    break;

                case MotionEvent.ACTION_POINTER_DOWN:
                // A second finger, a cancel or a lift each end the nested scroll for this gesture.
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_UP:
                    result = super.onTouchEvent(trackedEvent);
                    stopNestedScroll();
                    break;
            }
        } catch (RuntimeException ex) {
            // Touch failures are logged and reported as unhandled.
            SysUtils.logDebug(this, "Touch failed", ex);
            result = false;
        } finally {
            if (trackedEvent != null) {
                trackedEvent.recycle();
            }
        }
        return result;

    }

    @Override
    public void setNestedScrollingEnabled(boolean enabled) {
        childHelper.setNestedScrollingEnabled(enabled);
    }

    @Override
    public boolean startNestedScroll(int axes) {
        return childHelper.startNestedScroll(axes);
    }

    @Override
    public void stopNestedScroll() {
        childHelper.stopNestedScroll();
    }
}
