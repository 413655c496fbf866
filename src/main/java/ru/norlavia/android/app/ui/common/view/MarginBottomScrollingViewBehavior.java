/*
 * Keeps a scrolling view's bottom margin equal to the bottom edge of the view it depends on, on
 * top of the standard app-bar scrolling layout. Each dependency change cancels any pending update
 * and, when the margin differs, posts the one shared MarginUpdater to the main handler. A burst of
 * changes therefore ends in a single margin update.
 */
package ru.norlavia.android.app.ui.common.view;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.material.appbar.AppBarLayout;

import ru.norlavia.android.app.util.MainHandler;

/*
 * Выставляет нижний отступ контента равным нижней границе зависимого view,
 * обновление откладывается через postDelayed.
 */
public class MarginBottomScrollingViewBehavior extends AppBarLayout.ScrollingViewBehavior {

    public final Handler handler = new MainHandler();
    public final MarginUpdater updater =
            new MarginUpdater();


    public MarginBottomScrollingViewBehavior() {
    }

    public MarginBottomScrollingViewBehavior(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onDependentViewChanged(CoordinatorLayout parent, View child, View dependency) {
        boolean result = super.onDependentViewChanged(parent, child, dependency);

        // Cancelling first means only the latest dependency change is applied.
        handler.removeCallbacks(updater);

        int actualMargin = ((ViewGroup.MarginLayoutParams) child.getLayoutParams()).bottomMargin;
        int wantedMargin = dependency.getBottom();

        if (wantedMargin != actualMargin) {
            MarginUpdater.setView(updater, child);
            MarginUpdater.setDependentView(updater, dependency);

            // About one call in a hundred posts with no delay, and the rest wait 50 ms.
            long delay = Math.random() > 0.99 ? 0 : 50;
            handler.postDelayed(updater, delay);
        }


        return result;
    }

    public static class MarginUpdater implements Runnable {

        public View view;
        public View dependentView;

        @Override
        public void run() {
            // Skips the update until both views have been set.
            if (view != null && dependentView != null) {
                ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
                // Reads the bottom edge at run time, not the value compared earlier, so movement
                // during the delay is picked up.
                layoutParams.bottomMargin = dependentView.getBottom();
                view.setLayoutParams(layoutParams);
            }
        }

        public static void setView(MarginUpdater updater, View view) {
            updater.view = view;
        }

        public static void setDependentView(MarginUpdater updater, View view) {
            updater.dependentView = view;
        }
    }
}
