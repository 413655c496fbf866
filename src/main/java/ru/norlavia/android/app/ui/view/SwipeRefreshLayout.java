/*
 * A pull-to-refresh layout that can be switched off, holds back setRefreshing until its first
 * measure, and lets sideways drags pass to its children. onInterceptTouchEvent tracks horizontal
 * distance from the touch-down point. Once that distance passes the touch slop, the gesture is
 * marked as dragging, and interception and nested-scroll handling stay off until the next
 * ACTION_DOWN.
 */
package ru.norlavia.android.app.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

public class SwipeRefreshLayout extends androidx.swiperefreshlayout.widget.SwipeRefreshLayout {
    public boolean swipeEnabled = true;
    public boolean measured = false;
    public boolean pendingRefresh = false;

    @SuppressWarnings("PMD.ExcessiveParameterList")
    @Override
    public void onNestedScroll(View target, int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed) {
        // Nested scrolls are ignored during a sideways drag or while swipe is off.
        if (!isDragging && swipeEnabled) {
            super.onNestedScroll(target, dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed);
        }
    }

    @Override
    public boolean canChildScrollUp() {
        // Reporting that the child can scroll up stops a pull from starting while swipe is
        // disabled.
        return !swipeEnabled || super.canChildScrollUp();
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Only the first measure flushes the stored state. Posting runs it after the current
        // layout pass.
        if (!measured) {
            measured = true;
            // Apply the refresh state requested before the first measure
            post(() -> setRefreshing(pendingRefresh));
        }
    }

    @Override
    public void setRefreshing(boolean refreshing) {
        // Before the first measure only the latest value is kept; for example, setRefreshing(true)
        // followed by setRefreshing(false) leaves false to apply.
        if (measured) {
            super.setRefreshing(refreshing);
        } else {
            pendingRefresh = refreshing;
        }
    }

    public void setSwipeEnabled(boolean swipeEnabled) {
        this.swipeEnabled = swipeEnabled;
        setEnabled(swipeEnabled);
    }

    public float downX;
    public boolean isDragging;
    public final int touchSlop;

    public SwipeRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                isDragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                // For example, with a slop of 8 px, a move 10 px sideways from the down point
                // marks dragging and stops interception for the rest of the gesture.
                final float xDiff = Math.abs(event.getX() - downX);
                if (isDragging || xDiff > touchSlop) {
                    // Cancel
                    isDragging = true;
                    return false;
                }
                break;
            default:
                break;
        }
        return super.onInterceptTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // An IllegalArgumentException from the parent's touch handling is swallowed and the event
        // is reported as unhandled.
        try {
            return super.onTouchEvent(ev);
        } catch (IllegalArgumentException e) {
            return false;
        }
    }
}
