/*
 * Shared base for the app's home-screen widgets: the static helper refreshes every placed widget
 * of a given provider class by re-sending the standard update broadcast with all of their ids. The
 * receiver catches runtime exceptions from intent handling and passes them to SysUtils.logDebug,
 * so a failing update does not crash the app.
 */
package ru.norlavia.android.app.ui.common.widget;

import app.analytics.AnalyticsLogger;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import ru.norlavia.android.app.App;
import ru.norlavia.android.app.util.SysUtils;

public class WidgetProvider extends AppWidgetProvider {
    public static void updateWidgets(Context context, Class widgetClass) {
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        // Ids are looked up by provider component, so only widgets bound to widgetClass are
        // refreshed.
        int[] widgetsToBeUpdated = manager.getAppWidgetIds(new ComponentName(context, widgetClass));

        // A null or empty id array means nothing is placed, and no broadcast is sent.
        if (widgetsToBeUpdated != null && widgetsToBeUpdated.length > 0) {
            // The explicit target class lets AppWidgetProvider dispatch this to widgetClass's
            // onUpdate with exactly the ids found above.
            Intent updateIntent = new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE, null, context,
                                              widgetClass);
            updateIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, widgetsToBeUpdated);
            context.sendBroadcast(updateIntent);
        }
    }

    /**
     * Перехватывает и логирует исключения при обработке интента
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            super.onReceive(context, intent);
        } catch (RuntimeException e) {
            SysUtils.logDebug(this, "Unable to handle intent", e);
        }
    }

    /**
     * Gives subclasses the analytics logger through the application component when all they hold
     * is a Context.
     */
    public AnalyticsLogger getAnalytics(Context context) {
        return App.fromContext(context).getComponent().getAnalyticsLogger();
    }
}
