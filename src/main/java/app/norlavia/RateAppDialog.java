/*
 * Asks the user to rate the app and records the answer with the current date. The positive button
 * reports rating 10, saves result 5 and opens the store listing. The negative button reports
 * rating 1, saves result 1 and starts the deep-link router's question intent. Cancelling saves
 * result 0. Each path also tracks its own analytics action, and both buttons show a toast.
 */
package app.norlavia;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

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
 * Модальное окно с запросом на оценку приложения в Google Play.
 */
public class RateAppDialog extends DialogFragment
{
    public static final String TAG = "h";

    public final App app;

    public final AppComponent appComponent;

    public final AppPrefs appPrefs;

    public final DeepLinkRouter navigator;

    public final AnalyticsLogger analytics;

    /**
     * Dependencies are pulled from the App singleton's component at construction.
     * App.getInstance() and its component must therefore be ready before any instance exists,
     * including one the fragment manager recreates through this no-argument constructor.
     */
    public RateAppDialog()
    {
        app = App.getInstance();
        appComponent  = app.getComponent();
        appPrefs = appComponent.getAppPrefs();
        navigator = appComponent.getDeepLinkRouter();
        analytics = appComponent.getAnalyticsLogger();
    }

    @Override
    public void onCancel(DialogInterface dialog)
    {
        // Also reached from the close view in the custom title, because getDialog().cancel() goes
        // through the fragment's cancel listener. A back press while the dialog is cancelable
        // lands here too.
        super.onCancel(dialog);
        analytics.trackAction(2131820781);
        appPrefs.setRateAppResult(
                0,
                new Date()
        );
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        // There is no parent yet, so the layout is inflated unattached and handed to the builder
        // as the custom title.
        View content = LayoutInflater.from(getActivity()).inflate(
                R.layout.dialog_rate_app,
                null,
                false
        );
        // The click cancels rather than dismisses, so onCancel runs and result 0 is stored.
        ViewFinder.requireViewOrThrow(content, 2131230780).setOnClickListener(
                v -> getDialog().cancel()
        );
        AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity())
                .setCustomTitle(content)
                .setTitle(2131820687)
                .setPositiveButton(
                        2131820686,
                        (dialog, which) -> {
                            analytics.trackAction(2131820780);
                            reportRating(10);
                            Toast.makeText(
                                    app,
                                    2131820683,
                                    Toast.LENGTH_SHORT
                            ).show();
                            // The result is saved before leaving the app, so it is kept even if
                            // neither store intent can be started.
                            appPrefs.setRateAppResult(
                                    5,
                                    new Date()
                            );
                            // The market URI needs an app that handles it. A RuntimeException such
                            // as ActivityNotFoundException falls back to the web page, and if that
                            // fails too the error is only logged under TAG.
                            try {
                                startActivity(new Intent(
                                        Intent.ACTION_VIEW,
                                        Uri.parse("market://details?id=com.example.classifieds")
                                ));
                            } catch(RuntimeException unused) {
                                try {
                                    startActivity(new Intent(
                                            Intent.ACTION_VIEW,
                                            Uri.parse("https://play.google.com/store/apps/details?id=com.example.classifieds")
                                    ));
                                } catch(RuntimeException e) {
                                    SysUtils.logError(TAG, "Unable to redirect to market", e);
                                }
                            }
                        }
                ).setNegativeButton(
                        2131820684,
                        (dialog, which) -> {
                            analytics.trackAction(2131820779);
                            reportRating(1);
                            Toast.makeText(
                                    app,
                                    2131820682,
                                    Toast.LENGTH_SHORT
                            ).show();
                            // Stored before the next activity is started, so the answer is
                            // recorded before control leaves the dialog.
                            appPrefs.setRateAppResult(
                                    1,
                                    new Date()
                            );
                            startActivity(navigator.questionIntent());
                        }
                ).setCancelable(true);
        return builder.create();
    }

    public final void reportRating(int rate)
    {
        // Every rating goes out with the same two fixed labels, so only rate differs between
        // calls.
        analytics.trackRating(rate, "app", "app-74");
    }
}
