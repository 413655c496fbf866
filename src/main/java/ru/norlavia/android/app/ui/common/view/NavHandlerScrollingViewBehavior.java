/*
 * Moves a view's bottom margin with the app bar's vertical position. The margin seen at the first
 * usable layout serves as the resting value.
 */
package ru.norlavia.android.app.ui.common.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.material.appbar.AppBarLayout;

/**
 * Shifts the bottom margin of the view in proportion to the app bar's offset.
 */
public class NavHandlerScrollingViewBehavior extends CoordinatorLayout.Behavior<View> {

    public volatile Integer defaultBottomMargin = null;

    public NavHandlerScrollingViewBehavior() {
        super();
    }

    public NavHandlerScrollingViewBehavior(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean layoutDependsOn(CoordinatorLayout parent, View child, View dependency) {
        return dependency instanceof AppBarLayout;
    }

    @Override
    public boolean onDependentViewChanged(CoordinatorLayout parent, View child, View dependency) {

        // Waits until both views have been measured, and returns false (no change) before then.
        if (dependency.getHeight() > 0 && child.getWidth() > 0) {
            ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) child.getLayoutParams();

            // Captured once, so later writes of the shifted margin are never mistaken for the
            // default.
            if (defaultBottomMargin == null) {
                defaultBottomMargin = layoutParams.bottomMargin;
            }

            int bottomMargin = defaultBottomMargin;

            // Example: with an app bar of height 100 and top -50, a child of height 60 and a
            // default margin of 10, the result is -0.5 * 70 + 10 = -25. The child drops by half
            // its height plus margin, and at top 0 the margin returns to 10.
            int offset = (int) ((dependency.getTop() / (float) dependency.getHeight()) * (child.getHeight() + bottomMargin) + bottomMargin);

            layoutParams.bottomMargin = offset;
            child.setLayoutParams(layoutParams);

            return true;
        }
        return false;
    }
}
