/*
 * Shows a log-out confirmation dialog: confirming records a logout analytics action and then
 * clears the auth session, while cancelling only dismisses the dialog.
 */
package app.fragments;

import android.app.Dialog;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import app.analytics.AnalyticsLogger;
import app.auth.AuthSession;
import app.di.AppComponent;

import ru.norlavia.android.app.App;
import ru.norlavia.android.app.R;

public class ConfirmDialogFragment
    extends DialogFragment
{

    /**
     * Dependencies are pulled from the App singleton when the fragment object is constructed, so
     * App must be initialised before any instance of this fragment is created.
     */
    public final AppComponent appComponent = App.getInstance().getComponent();
    public final AuthSession authSession = appComponent.getAuthSession();
    public final AnalyticsLogger analytics = appComponent.getAnalyticsLogger();

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(requireActivity())
                .setTitle(R.string.log_out)
                .setMessage(R.string.log_out_message)
                .setPositiveButton(R.string.log_out, (d, which) -> onConfirm())
                .setNegativeButton(R.string.cancel, (d, which) -> dismiss())
                .create();
    }

    public final void onConfirm() {
        // The action is recorded before the session is cleared.
        analytics.trackAction(R.string.stat_action_logout);
        authSession.clear();
    }

}
