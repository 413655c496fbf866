/*
 * Shows a rate-the-app dialog whose custom title holds a close control, and sends each outcome to
 * analytics and stored preferences. The close control, a back press and an outside tap all end in
 * onCancel. The positive button opens the store listing. The negative button opens the question
 * screen supplied by the deep-link router.
 */
package ru.norlavia.android.app.ui.util;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import java.util.Date;

import app.analytics.AnalyticsLogger;
import app.deeplink.DeepLinkRouter;
import app.di.AppComponent;
import app.prefs.AppPrefs;
import app.viewutil.ViewFinder;

import ru.norlavia.android.app.App;
import ru.norlavia.android.app.R;
import ru.norlavia.android.app.util.SysUtils;

/**
 * Rate-the-app prompt. Each outcome records a state and the current date in AppPrefs: 0 for
 * cancel, 1 for negative, 5 for positive.
 */
public class RateAppDialogFragment extends DialogFragment {

    public static final String TAG = "RateAppDialogFragment";

    /**
     * All dependencies are resolved when the fragment is constructed, so the App instance and its
     * component must already exist.
     */
    public final App app = App.getInstance();
    public final AppComponent component = app.getComponent();
    public final AppPrefs appPrefs = component.getAppPrefs();
    public final DeepLinkRouter navigator = component.getDeepLinkRouter();
    public final AnalyticsLogger analytics = component.getAnalyticsLogger();

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Inflated with no parent and attachToRoot false because the builder attaches it as the
        // custom title.
        View customTitleView = LayoutInflater.from(getActivity()).inflate(R.layout.dg_rateapp, null, false);
        // Calls cancel rather than dismiss, so onCancel runs and records a refusal.
        ViewFinder.findView(customTitleView, R.id.action_close)
                .setOnClickListener(view -> onCloseClicked(view));

        return new AlertDialog.Builder(getActivity(), R.style.AppTheme_AlertDialog)
                .setCustomTitle(customTitleView)
                .setTitle(R.string.dialog_rate_app_title)
                .setPositiveButton(R.string.dialog_rate_app_positive, (dialog, which) -> onPositiveClicked(dialog, which))
                .setNegativeButton(R.string.dialog_rate_app_negative, (dialog, which) -> onNegativeClicked(dialog, which))
                .setCancelable(true)
                .create();
    }

    @Override
    public void onCancel(final DialogInterface dialog) {
        // The superclass call runs first so DialogFragment's own cancel handling still happens.
        super.onCancel(dialog);
        analytics.trackAction(R.string.ga_action_rate_app_refuse);
        appPrefs.setRateAppResult(0, new Date());
    }

    private void onCloseClicked(View v) {
        getDialog().cancel();
    }

    private void onPositiveClicked(DialogInterface dialog, int which) {
        analytics.trackAction(R.string.ga_action_rate_app_positive);
        // Analytics receives a rating of 10, which is separate from the stored state of 5.
        trackRateAction(10);
        Toast.makeText(app, R.string.dialog_rate_app_message_positive, Toast.LENGTH_SHORT).show();
        // The result is stored before the store launch, so it persists even if both launches fail.
        appPrefs.setRateAppResult(5, new Date());
        try {
            // Tries the market scheme first; a RuntimeException such as ActivityNotFoundException
            // falls back to the web page.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=ru.norlavia.android.app")));
        } catch (RuntimeException e) {
            // no market app installed, fall back to the web store page
            try {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=ru.norlavia.android.app")));
            } catch (RuntimeException e2) {
                // The failure is only logged, and the dialog still closes normally.
                SysUtils.logError(TAG, "Unable to redirect to market", e2);
            }
        }
    }

    private void onNegativeClicked(DialogInterface dialog, int which) {
        analytics.trackAction(R.string.ga_action_rate_app_negative);
        trackRateAction(1);
        Toast.makeText(app, R.string.dialog_rate_app_message_negative, Toast.LENGTH_SHORT).show();
        appPrefs.setRateAppResult(1, new Date());
        // Launches the router's question intent after the negative result is recorded.
        startActivity(navigator.questionIntent());
    }

    public final void trackRateAction(int rate) {
        // Passes the rate with fixed subject and identifier strings.
        analytics.trackRating(rate, "app", "app-65");
    }
}
