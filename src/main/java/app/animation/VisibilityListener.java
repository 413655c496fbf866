/*
 * Callback pair for showing and hiding a given progress view.
 */
package app.animation;

import android.view.View;

public interface VisibilityListener {
    void show(View progressView);
    void hide(View progressView);
}
