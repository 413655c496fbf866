package ru.norlavia.android.app.ui.fragment;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

import core.CountService;

import auth.AuthManager;

import analytics.AnalyticsTracker;

import ru.norlavia.android.app.App;
import ru.norlavia.android.app.R;

/**
 * User logout confirmation dialog.
 */
public class ConfirmLogoutDialogFragment extends DialogFragment {

  /**
   * Read when the fragment is constructed, so the App services must exist before this dialog is
   * created.
   */
  public final CountService appServices = App.get().getCountService();
  public final AuthManager sessionManager = appServices.getAuthManager();
  public final AnalyticsTracker analytics = appServices.getAnalytics();

  private void onLogoutConfirmed(DialogInterface dialog, int which) {
    // Does not dismiss here; AlertDialog closes itself after a button click.
    logout();
  }

  private void onLogoutCancelled(DialogInterface dialog, int which) {
    dismiss();
  }

  public final void logout() {
    // The action is tracked before the session is ended.
    analytics.trackAction(R.string.ga_action_logout);
    sessionManager.logout();
  }

  @NonNull
  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    return new AlertDialog.Builder(getActivity())
      .setTitle(R.string.action_logout)
      .setMessage(R.string.description_logout)
      .setPositiveButton(R.string.action_logout, (dialog, which) -> onLogoutConfirmed(dialog, which))
      .setNegativeButton(R.string.action_cancel, (dialog, which) -> onLogoutCancelled(dialog, which))
      .create();
  }
}
