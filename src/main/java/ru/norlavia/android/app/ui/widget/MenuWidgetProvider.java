/*
 * A home-screen menu widget with six buttons and a counter badge; each button opens a screen
 * through the deep-link router. Updates follow the same two steps as the counter widget. First an
 * immediate layout with the click intents, then a background task that reads the total for an
 * authorized session and redraws the badge, capped at 99 or shown as an icon for zero. Enabling
 * and disabling are reported to analytics.
 */
package ru.norlavia.android.app.ui.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.os.AsyncTask;
import android.util.SparseArray;
import android.view.View;
import android.widget.RemoteViews;

import app.auth.AuthSession;
import counters.CounterSource;
import app.deeplink.DeepLinkRouter;
import ru.norlavia.android.app.App;
import ru.norlavia.android.app.R;
import ru.norlavia.android.app.model.exception.ModelException;
import ru.norlavia.android.app.ui.common.widget.WidgetProvider;
import ru.norlavia.android.app.util.SysUtils;

public class MenuWidgetProvider extends WidgetProvider {

    public static void applyClickIntents(final App app, final RemoteViews remoteViews) {
        setClickIntents(app, remoteViews);
    }

    /**
     * Builds one immutable pending intent per button and binds each to its view id.
     */
    private static void setClickIntents(final App app, final RemoteViews remoteViews) {
        final DeepLinkRouter router = app.getComponent().getDeepLinkRouter();

        final int flags = SysUtils.PENDING_INTENT_IMMUTABLE;

        // Request-coded with the layout id and passed as the fallback value of the lookup below.
        final PendingIntent homeIntent = PendingIntent.getActivity(
            app, R.layout.widget_menu, router.homeIntent(), flags);
        // Each button's view id also serves as its request code. Pending intents are matched on
        // request code and intent fields other than extras, so distinct codes keep the six from
        // being merged into one.
        final SparseArray<PendingIntent> intents = new SparseArray<>();
        intents.put(R.id.widget_menu_create, PendingIntent.getActivity(
            app, R.id.widget_menu_create, router.bulletinTypeIntent(), flags));
        intents.put(R.id.widget_menu_favorite, PendingIntent.getActivity(
            app, R.id.widget_menu_favorite, router.favoritesIntent(), flags));
        intents.put(R.id.widget_menu_message, PendingIntent.getActivity(
            app, R.id.widget_menu_message, router.messagesIntent(), flags));
        intents.put(R.id.widget_menu_profile, PendingIntent.getActivity(
            app, R.id.widget_menu_profile, router.profileIntent(), flags));
        intents.put(R.id.widget_menu_bulletin, PendingIntent.getActivity(
            app, R.id.widget_menu_bulletin, router.bulletinsIntent(), flags));
        intents.put(R.id.widget_menu_logo, PendingIntent.getActivity(
            app, R.id.widget_menu_logo, router.mainFeedIntent(), flags));

        // add intents to all buttons
        for (int i = 0; i < intents.size(); i++) {
            final int id = intents.keyAt(i);
            remoteViews.setOnClickPendingIntent(id, intents.get(id, homeIntent));
        }
    }

    public static void requestUpdate(final Context context) {
        updateWidgets(context, MenuWidgetProvider.class);
    }

    @Override
    public void onDisabled(final Context context) {
        super.onDisabled(context);
        getAnalytics(context).trackAction(R.string.analyticsWidgetsMenuDeleted);
    }

    @Override
    public void onEnabled(final Context context) {
        super.onEnabled(context);
        getAnalytics(context).trackAction(R.string.analyticsWidgetsMenuInstalled);
    }

    @Override
    public void onUpdate(final Context context, final AppWidgetManager appWidgetManager, final int[] appWidgetIds) {
        super.onUpdate(context, appWidgetManager, appWidgetIds);

        // Without widget ids there is nothing to update.
        if (appWidgetIds == null) {
            return;
        }

        final RemoteViews updateViews = new RemoteViews(context.getPackageName(), R.layout.widget_menu);
        final App app = App.fromContext(context);
        setClickIntents(app, updateViews);

        // Shows working buttons right away, before the count arrives from the background task.
        appWidgetManager.updateAppWidget(appWidgetIds, updateViews);
        new MenuUpdateTask(context, appWidgetManager, appWidgetIds).execute();
    }

    /**
     * Reads the session and counter source from the app component on the calling thread, fetches
     * in doInBackground, and redraws in onPostExecute on the main thread.
     */
    public static class MenuUpdateTask extends AsyncTask<Void, Integer, Integer> {
        public final AppWidgetManager appWidgetManager;
        public final int[] appWidgetIds;
        public final App app;
        public final AuthSession session;
        public final CounterSource counterSource;

        public MenuUpdateTask(final Context context, final AppWidgetManager appWidgetManager, final int[] appWidgetIds) {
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
         * For example, 150 shows "99" on the badge, 7 shows "7", and 0 or less shows the icon
         * instead.
         */
        public final void renderCount(final int count) {
            final RemoteViews updateViews = new RemoteViews(app.getPackageName(), R.layout.widget_menu);

            if (count > 0) {
                updateViews.setTextViewText(R.id.widget_menu_counter_text, String.valueOf(Math.min(count, 99)));
                updateViews.setViewVisibility(R.id.widget_menu_counter_text, View.VISIBLE);
                // GONE takes the hidden view out of the layout, so the badge area collapses
                // instead of keeping its space.
                updateViews.setViewVisibility(R.id.widget_menu_counter_icon, View.GONE);
            } else {
                updateViews.setViewVisibility(R.id.widget_menu_counter_icon, View.VISIBLE);
                updateViews.setViewVisibility(R.id.widget_menu_counter_text, View.GONE);
                updateViews.setTextViewText(R.id.widget_menu_counter_text, "0");
            }

            // Click intents are applied again because updateAppWidget replaces the whole layout
            // set in onUpdate.
            applyClickIntents(app, updateViews);

            appWidgetManager.updateAppWidget(appWidgetIds, updateViews);
        }
    }
}
