/*
 * Asks the user to confirm logging out in an AlertDialog. The positive button records a logout
 * action with the analytics logger and then clears the auth session. The negative button dismisses
 * the dialog. The session and the logger both come from the application component.
 */
package ru.norlavia.android.app.ui.fragment;

import android.app.Dialog;
import androidx.fragment.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

import app.di.AppComponent;

import app.auth.AuthSession;

import app.analytics.AnalyticsLogger;

import ru.norlavia.android.app.App;
import ru.norlavia.android.app.R;

/**
 * User logout confirmation dialog.
 */
public class ConfirmLogoutDialogFragment extends DialogFragment {

  /**
   * Read when the fragment is constructed, so the App component must exist before this dialog is
   * created.
   */
  public final AppComponent component = App.getInstance().getComponent();
  /**
   * Field initializers run in order, so this and the logger below must stay after component, which
   * they read.
   */
  public final AuthSession authSession = component.getAuthSession();
  public final AnalyticsLogger analytics = component.getAnalyticsLogger();

  private void onLogoutConfirmed(DialogInterface dialog, int which) {
    logout();
  }

  private void onLogoutCancelled(DialogInterface dialog, int which) {
    dismiss();
  }

  public final void logout() {
    analytics.trackAction(R.string.ga_action_logout);
    authSession.clear();
  }

  @NonNull
  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    // Needs an attached activity when the dialog is built. The positive path calls no dismiss
    // itself and relies on AlertDialog closing after a button press.
    return new AlertDialog.Builder(getActivity())
      .setTitle(R.string.action_logout)
      .setMessage(R.string.description_logout)
      .setPositiveButton(R.string.action_logout, (dialog, which) -> onLogoutConfirmed(dialog, which))
      .setNegativeButton(R.string.action_cancel, (dialog, which) -> onLogoutCancelled(dialog, which))
      .create();
  }
}
