/*
 * Handles two app-wide broadcasts for the MainActivity it holds. On logout it restarts the main
 * screen on section 0 in a fresh task. On a location change it restores cookies in the current
 * page, using params built from the activity's App.
 */
package ru.norlavia.android.app.ui.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import ru.norlavia.android.app.ui.common.fragment.EmbeddedWebFragment;
import ru.norlavia.android.app.util.NavigationUtils;
import ru.norlavia.android.app.util.SysUtils;

public class EventReceiver extends BroadcastReceiver {
  public final MainActivity activity;

  public EventReceiver(MainActivity activity) {
    this.activity = activity;
  }

  @Override
  public void onReceive(Context context, Intent intent) {
    // A switch on a null String would throw NullPointerException, so intents with no action are
    // dropped first.
    if (intent == null || intent.getAction() == null) {
      return;
    }

    switch (intent.getAction()) {
      case "ru.norlavia.android.app.broadcast.AUTH_LOGGED_OUT": {
        Intent mainIntent = MainActivity.createClearTopIntent(activity, 0);
        // CLEAR_TASK needs NEW_TASK, and together they drop the whole back stack, so after logout
        // only the new main screen remains.
        mainIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        mainIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        NavigationUtils.startIntent(activity, mainIntent);
        break;
      }

      case "ru.norlavia.android.app.broadcast.LOCATION_CHANGED": {
        // restoreCookies is given the current fragment only through acceptIfInstance with the
        // EmbeddedWebFragment class.
        SysUtils.acceptIfInstance(EmbeddedWebFragment.class, MainActivity.getFragment(activity),
                f -> f.restoreCookies(NavigationUtils.buildParamsForContext(MainActivity.getAppInstance(activity))));
        break;
      }
    }
  }
}
