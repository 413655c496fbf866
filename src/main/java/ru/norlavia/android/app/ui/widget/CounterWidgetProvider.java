/*
 * A home-screen widget that shows a total count and opens the bulletins screen when tapped. Each
 * update first pushes a layout with only the tap intent set. It then starts a background task that
 * reads the total for an authorized session and renders it as a number capped at 99, or as an icon
 * for zero. Enabling and disabling the widget are reported to analytics.
 */
package ru.norlavia.android.app.ui.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.os.AsyncTask;
import android.view.View;
import android.widget.RemoteViews;

import app.auth.AuthSession;
import counters.CounterSource;
import ru.norlavia.android.app.App;
import ru.norlavia.android.app.R;
import ru.norlavia.android.app.model.exception.ModelException;
import ru.norlavia.android.app.ui.common.widget.WidgetProvider;
import ru.norlavia.android.app.util.SysUtils;

public class CounterWidgetProvider extends WidgetProvider {

    /**
     * Public route to the tap-intent setup, used by the update task when it redraws.
     */
    public static void applyClickIntent(final App app, final RemoteViews remoteViews) {
        setClickIntent(app, remoteViews);
    }

    public static void setClickIntent(final App app, final RemoteViews remoteViews) {
        // The layout resource id serves as the request code, so this pending intent stays apart
        // from those of the other widgets, which use their own ids.
        final PendingIntent bulletinsIntent = PendingIntent.getActivity(
            app,
            R.layout.widget_counter,
            app.getComponent().getDeepLinkRouter().bulletinsIntent(),
            SysUtils.PENDING_INTENT_IMMUTABLE
        );

        remoteViews.setOnClickPendingIntent(R.id.widget_container, bulletinsIntent);
    }

    public static void requestUpdate(final Context context) {
        updateWidgets(context, CounterWidgetProvider.class);
    }

    @Override
    public void onDisabled(final Context context) {
        super.onDisabled(context);
        getAnalytics(context).trackAction(R.string.analyticsWidgetsCounterDeleted);
    }

    @Override
    public void onEnabled(final Context context) {
        super.onEnabled(context);
        getAnalytics(context).trackAction(R.string.analyticsWidgetsCounterInstalled);
    }

    @Override
    public void onUpdate(final Context context, final AppWidgetManager appWidgetManager, final int[] appWidgetIds) {
        super.onUpdate(context, appWidgetManager, appWidgetIds);

        // Without widget ids there is nothing to update.
        if (appWidgetIds == null) {
            return;
        }

        final RemoteViews updateViews = new RemoteViews(context.getPackageName(), R.layout.widget_counter);
        final App app = App.fromContext(context);
        setClickIntent(app, updateViews);

        // Shows the tap target right away, before the count arrives from the background task.
        appWidgetManager.updateAppWidget(appWidgetIds, updateViews);
        new CounterUpdateTask(context, appWidgetManager, appWidgetIds).execute();
    }

    /**
     * Reads the session and counter source from the app component on the calling thread, fetches
     * in doInBackground, and redraws in onPostExecute on the main thread.
     */
    public static class CounterUpdateTask extends AsyncTask<Void, Integer, Integer> {
        public final App app;
        public final AuthSession session;
        public final CounterSource counterSource;

        public final AppWidgetManager appWidgetManager;
        public final int[] appWidgetIds;

        public CounterUpdateTask(final Context context, final AppWidgetManager appWidgetManager, final int[] appWidgetIds) {
            this.appWidgetManager = appWidgetManager;
            this.appWidgetIds = appWidgetIds;

            app = App.fromContext(context);
            session = app.getComponent().getAuthSession();
            counterSource = app.getComponent().getCounterSource();
        }

        @Override
        public Integer doInBackground(final Void... params) {
            // Zero stands for both a signed-out session and a failed fetch; both are drawn as the
            // icon.
            Integer count = 0;

            try {
                if (session.isAuthorized()) {
                    count = counterSource.getCounts().getTotal();
                }
            } catch (RuntimeException | ModelException ex) {
                SysUtils.logDebug(this, "Unable to get count", ex);
            }

            return count;
        }

        @Override
        public void onPostExecute(Integer count) {
            renderCount(count);
        }

        /**
         * Builds a full new layout, so the click intent must be set again. For example, 150 shows
         * "99", 7 shows "7", and 0 or less shows the icon.
         */
        public final void renderCount(final int count) {
            final RemoteViews updateViews = new RemoteViews(app.getPackageName(), R.layout.widget_counter);

            if (count > 0) {
                updateViews.setTextViewText(R.id.widget_counter_text, String.valueOf(Math.min(count, 99)));
                updateViews.setViewVisibility(R.id.widget_counter_text, View.VISIBLE);
                // INVISIBLE keeps the hidden view's layout space, so switching between number and
                // icon does not move the other views.
                updateViews.setViewVisibility(R.id.widget_counter_icon, View.INVISIBLE);
            } else {
                updateViews.setViewVisibility(R.id.widget_counter_icon, View.VISIBLE);
                updateViews.setViewVisibility(R.id.widget_counter_text, View.INVISIBLE);
                updateViews.setTextViewText(R.id.widget_counter_text, "0");
            }

            applyClickIntent(app, updateViews);

            appWidgetManager.updateAppWidget(appWidgetIds, updateViews);
        }
    }
}
