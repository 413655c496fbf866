/*
 * An overlay layout that covers screen content with a centered spinner, an error card or a
 * snackbar. Callers use showProgress or showProgressDelayed, showErrorType or showException, and
 * hide. Every one of these except showProgressDelayed starts with reset(), which cancels a pending
 * delayed spinner, dismisses any snackbar, hides both children and clears the overlay click
 * listener. The error card and spinner are built lazily on first use and then reused. errorIconRes
 * and retryListener are shared state: showErrorType sets them before showModal or showSnackbar
 * reads them, so they must be in place before either is called directly.
 */
package ru.norlavia.android.app.ui.view;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewParent;
import android.view.animation.AnimationUtils;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;

import com.google.android.material.snackbar.Snackbar;

import java.lang.ref.WeakReference;

import app.norlavia.ErrorCodeMapper;
import ru.norlavia.android.app.App;
import ru.norlavia.android.app.R;
import ru.norlavia.android.app.util.MainHandler;
import ru.norlavia.android.app.util.StringUtils;
import ru.norlavia.android.app.util.SysUtils;

public class LoadingView extends RelativeLayout {
    /** Shows the progress indicator, holding the view only weakly. */
    public static class ShowProgressRunnable implements Runnable {
        public final WeakReference<LoadingView> viewRef;

        /**
         * If the view has already been collected, the posted call does nothing; otherwise it shows
         * the spinner with a fade.
         */
        @Override
        public void run() {
            final LoadingView view = viewRef.get();
            if (view != null) {
                view.showProgress(true);
            }
        }

        public ShowProgressRunnable(final LoadingView view) {
            viewRef = new WeakReference<>(view);
        }
    }

    /**
     * One shared instance, so removeCallbacks can cancel exactly what showProgressDelayed posted.
     */
    public final ShowProgressRunnable showProgressRunnable = new ShowProgressRunnable(this);
    public Snackbar snackbar;

    /**
     * Used only to post and cancel the delayed spinner.
     */
    public final Handler handler = new MainHandler();

    public TeaserView modalView;

    public ProgressBar progressView;

    /**
     * Kept across calls: showErrorType replaces it only when given a non-null listener, so a later
     * error without one reuses the previous listener on the card button and snackbar action.
     */
    public OnClickListener retryListener;

    /**
     * Icon for the error card; showErrorType sets it before the card is filled, and showModal
     * reads it.
     */
    public int errorIconRes = 0;

    public LoadingView(Context context) {
        super(context);
        init();
    }

    public LoadingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public LoadingView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public final void init() {
        // A clickable view consumes the touches it receives, so taps on the overlay do not reach
        // views beneath it.
        setClickable(true);
    }

    @NonNull
    private TeaserView getModalView() {
        if (modalView == null) {
            createModalView();
        }

        return modalView;
    }

    /**
     * Adds the card sized to fill this layout, hidden, with default icon and texts that showModal
     * overwrites on each use.
     */
    public final void createModalView() {
        modalView = new TeaserView(getContext());
        modalView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        modalView.iconView.setImageResource(R.drawable.ic_failure_connection);
        modalView.titleView.setText(R.string.error_unexpected_title);
        modalView.messageView.setText(R.string.error_unexpected_hint);
        modalView.buttonView.setText(R.string.action_retry);
        modalView.setVisibility(GONE);

        addView(modalView);
    }

    @NonNull
    private ProgressBar getProgressView() {
        if (progressView == null) {
            createProgressView();
        }

        return progressView;
    }

    /**
     * Adds the spinner hidden; showProgress makes it visible.
     */
    public final void createProgressView() {
        progressView = new ProgressBar(getContext());

        final LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        // The spinner is centered in this layout.
        params.addRule(CENTER_IN_PARENT, TRUE);

        progressView.setLayoutParams(params);
        progressView.setVisibility(GONE);

        addView(progressView);
    }

    /**
     * Returns to a blank white overlay without changing this view's own visibility; children that
     * have not been created yet are skipped.
     */
    public final void reset() {
        handler.removeCallbacks(showProgressRunnable);

        if (snackbar != null) {
            snackbar.dismiss();
        }

        if (modalView != null) {
            modalView.setVisibility(GONE);
        }

        if (progressView != null) {
            progressView.setVisibility(GONE);
        }

        setBackgroundColor(Color.WHITE);
        setOnClickListener(null);
    }

    /**
     * Animates and changes visibility only on an actual change, so repeated calls with the same
     * state do not restart the fade.
     */
    public final void setContentVisible(boolean visible, boolean animate) {
        if (visible) {
            if (getVisibility() != VISIBLE) {
                if (animate) {
                    startAnimation(AnimationUtils.loadAnimation(getContext(), android.R.anim.fade_in));
                }

                setVisibility(VISIBLE);
            }
        } else {
            if (getVisibility() != GONE) {
                if (animate) {
                    startAnimation(AnimationUtils.loadAnimation(getContext(), android.R.anim.fade_out));
                }

                setVisibility(GONE);
            }
        }
    }

    /**
     * Resolves the three string resources and sends them to the card or to the snackbar.
     */
    public final void showModalOrSnackbar(boolean isModal, int titleResId, int messageResId, int buttonResId) {
        final Context context = getContext();
        if (isModal) {
            showModal(context.getString(titleResId), context.getString(messageResId), context.getString(buttonResId));
        } else {
            showSnackbar(context.getString(titleResId), context.getString(messageResId), context.getString(buttonResId));
        }
    }

    /**
     * Error types 1 to 9 each pick a title, hint and button text; any other value is logged and
     * shown with the unexpected-error texts. For example, type 2 with isModal false shows the
     * server-fail title and hint in a snackbar with a retry action and hides this overlay.
     */
    public void showErrorType(int errorType, String errorMessage, final OnClickListener retryListener, final boolean isModal) {
        reset();
        setContentVisible(true, true);
        // Default icon; cases 1 and 9 replace it before the card is filled.
        errorIconRes = R.drawable.ic_failure_connection;

        if (retryListener != null) {
            setOnRetryListener(retryListener);
        }
        switch (errorType) {
            case 1:
                errorIconRes = R.drawable.ic_failure_onboarding;
                showModalOrSnackbar(isModal, R.string.error_connection_title, R.string.error_connection_hint, R.string.action_retry);
                break;

            case 2:
                showModalOrSnackbar(isModal, R.string.error_server_fail_title, R.string.error_server_fail_hint, R.string.action_retry);
                break;

            case 3:
                showModalOrSnackbar(isModal, R.string.error_server_busy_title, R.string.error_server_busy_hint, R.string.action_retry);
                break;

            case 4:
                showModalOrSnackbar(isModal, R.string.error_authorization_title, R.string.error_authorization_hint, R.string.dialog_action_ok);
                break;

            case 5:
                // With a message present, the card is shown even when isModal is false, and the
                // null action hides its button.
                if (StringUtils.isEmpty(errorMessage)) {
                    showModalOrSnackbar(isModal, R.string.error_forbidden_title, R.string.error_forbidden_hint, R.string.dialog_action_ok);
                } else {
                    showModal(getContext().getString(R.string.error_forbidden_title), errorMessage, null);
                }
                break;

            case 6:
                showModalOrSnackbar(isModal, R.string.error_authorization_lost_title, R.string.error_authorization_lost_hint, R.string.dialog_action_ok);
                break;

            case 7:
                showModalOrSnackbar(isModal, R.string.error_deleted_title, R.string.error_deleted_hint, R.string.action_retry);
                break;

            case 8:
                // This listener goes on the whole overlay, while the card button still uses
                // retryListener. reset() removes it, so it does not stay on for later errors.
                setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        getContext().startActivity(App.fromContext(getContext()).getComponent().getDeepLinkRouter().searchIntent());
                    }
                });
                showModalOrSnackbar(isModal, R.string.error_announcement_deleted_title, R.string.error_announcement_deleted_hint, R.string.action_find_another_announcement);
                break;

            case 9:
                errorIconRes = R.drawable.ic_failure_onboarding;
                showModalOrSnackbar(isModal, R.string.error_connection_lost_title, R.string.error_connection_lost_hint, R.string.action_retry);
                break;

            default:
                // The unknown code and message are logged before falling back to the generic
                // texts.
                SysUtils.logError(LoadingView.class.getSimpleName(), "Unknown error type " + errorType + ": " +
                    errorMessage, null);

                showModalOrSnackbar(isModal, R.string.error_unexpected_title, R.string.error_unexpected_hint, R.string.action_retry);
                break;
        }

    }

    /**
     * Maps the exception to an error type, shows it, and then logs the exception with its stack.
     */
    public void showException(Exception e, final OnClickListener retryListener, final boolean isModal) {
        showErrorType(ErrorCodeMapper.errorCodeOf(e), e.getMessage(), retryListener, isModal);

        SysUtils.logError(LoadingView.class.getSimpleName(), "LoadingView show failed", e);
    }

    /**
     * Clears every child and fades the whole overlay out.
     */
    public void hide() {
        reset();
        setContentVisible(false, true);
    }

    /**
     * Waits 200 ms before showing the spinner, so any show or hide call within that time cancels
     * it and the spinner never flashes. Calling again restarts the wait.
     */
    public void showProgressDelayed() {
        handler.removeCallbacks(showProgressRunnable);
        handler.postDelayed(showProgressRunnable, 200);
    }

    /**
     * Resets first so that an error card or snackbar from an earlier call is hidden under the
     * spinner.
     */
    public void showProgress(boolean animate) {
        reset();
        getProgressView().setVisibility(VISIBLE);
        setContentVisible(true, animate);
    }

    /**
     * Fills the card from errorIconRes and retryListener as they are at call time. A null or empty
     * actionName hides the button.
     */
    public final void showModal(String title, String message, String actionName) {
        final TeaserView view = getModalView();
        view.iconView.setImageResource(errorIconRes);
        view.titleView.setText(title);
        view.messageView.setText(message);
        view.buttonView.setOnClickListener(retryListener);
        view.buttonView.setText(actionName);
        view.buttonView.setVisibility(StringUtils.isEmpty(actionName) ? GONE : VISIBLE);
        view.setVisibility(VISIBLE);
    }

    /**
     * The snackbar is anchored on the parent view when there is one, because this overlay is
     * hidden right after. Title and message are joined on two lines, and the action is added only
     * for a non-empty actionName.
     */
    public final void showSnackbar(String title, String message, String actionName) {
        final ViewParent parent = getParent();
        snackbar = Snackbar.make(parent instanceof View ? (View) parent : this, title + "\n" + message, Snackbar.LENGTH_SHORT);
        if (!StringUtils.isEmpty(actionName)) {
            snackbar.setAction(actionName, retryListener);
        }
        setContentVisible(false, false);
        snackbar.show();
    }

    @Override
    public void onDetachedFromWindow() {
        // Drops a pending delayed spinner once the view leaves the window.
        handler.removeCallbacks(showProgressRunnable);
        super.onDetachedFromWindow();
    }

    public void setOnRetryListener(OnClickListener listener) {
        this.retryListener = listener;
    }
}
