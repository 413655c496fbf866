/*
 * A home-screen widget that greets the signed-in user with bulletin count and profile completion,
 * or shows a sign-in view when there is no user. onUpdate pushes a layout with the tap intent and
 * the widget_counter_menu view visible. A background task then loads user info for an authorized
 * session and redraws, hiding that view. Taps open the search screen from the deep-link router,
 * and enabling or disabling is reported to analytics.
 */
package ru.norlavia.android.app.ui.widget;

import app.account.AccountProvider;
import app.prefs.User;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.os.AsyncTask;
import android.text.Html;
import android.view.View;
import android.widget.RemoteViews;

import app.auth.AuthSession;
import ru.norlavia.android.app.App;
import ru.norlavia.android.app.R;
import ru.norlavia.android.app.model.exception.ModelException;
import ru.norlavia.android.app.ui.common.widget.WidgetProvider;
import ru.norlavia.android.app.util.SysUtils;

public class UserWidgetProvider extends WidgetProvider {

    public static void applyClickIntent(final App app, final RemoteViews remoteViews) {
        setClickIntent(app, remoteViews);
    }

    /**
     * The tap opens the router's search intent, request-coded with the layout id to keep it apart
     * from the other widgets' intents.
     */
    private static void setClickIntent(final App app, final RemoteViews remoteViews) {
        final PendingIntent profileIntent = PendingIntent.getActivity(
            app,
            R.layout.widget_user,
            app.getComponent().getDeepLinkRouter().searchIntent(),
            SysUtils.PENDING_INTENT_IMMUTABLE
        );

        remoteViews.setOnClickPendingIntent(R.id.widget_container, profileIntent);
    }

    public static void requestUpdate(final Context context) {
        updateWidgets(context, UserWidgetProvider.class);
    }

    @Override
    public void onDisabled(final Context context) {
        super.onDisabled(context);
        getAnalytics(context).trackAction(R.string.analyticsWidgetsUserDeleted);
    }

    @Override
    public void onEnabled(final Context context) {
        super.onEnabled(context);
        getAnalytics(context).trackAction(R.string.analyticsWidgetsUserInstalled);
    }

    @Override
    public void onUpdate(final Context context, final AppWidgetManager appWidgetManager, final int[] appWidgetIds) {
        super.onUpdate(context, appWidgetManager, appWidgetIds);

        // Without widget ids there is nothing to update.
        if (appWidgetIds == null) {
            return;
        }

        final RemoteViews updateViews = new RemoteViews(context.getPackageName(), R.layout.widget_user);
        final App app = App.fromContext(context);
        setClickIntent(app, updateViews);
        // Visible only until the task's redraw hides it again.
        updateViews.setViewVisibility(R.id.widget_counter_menu, View.VISIBLE);

        appWidgetManager.updateAppWidget(appWidgetIds, updateViews);
        new UserUpdateTask(context, appWidgetManager, appWidgetIds).execute();
    }

    /**
     * Reads the session and account provider from the app component on the calling thread, fetches
     * in doInBackground, and redraws in onPostExecute on the main thread.
     */
    public static class UserUpdateTask extends AsyncTask<Void, Integer, User> {
        public final App app;

        public final AuthSession session;
        public final AccountProvider userSource;

        public final AppWidgetManager appWidgetManager;
        public final int[] appWidgetIds;

        public UserUpdateTask(final Context context, final AppWidgetManager appWidgetManager, final int[] appWidgetIds) {
            this.appWidgetManager = appWidgetManager;
            this.appWidgetIds = appWidgetIds;

            app = App.fromContext(context);
            session = app.getComponent().getAuthSession();
            userSource = app.getComponent().getAccountProvider();
        }

        @Override
        public User doInBackground(final Void... params) {
            // null stands for both a signed-out session and a failed fetch; both render the
            // sign-in view.
            User user = null;

            try {
                if (session.isAuthorized()) {
                    user = userSource.getUserInfo();
                }
            } catch (RuntimeException | ModelException ex) {
                SysUtils.logDebug(this, "Unable to get user", ex);
            }

            return user;
        }

        @Override
        public void onPostExecute(User user) {
            renderUser(user);
        }

        public final void renderUser(final User user) {
            final RemoteViews updateViews = new RemoteViews(app.getPackageName(), R.layout.widget_user);

            if (user != null) {
                // Completion is scaled to a whole percent, so 0.756 becomes 76; the formatted
                // string is then parsed as HTML.
                updateViews.setTextViewText(R.id.widget_user_bulletins, Html.fromHtml(app.getString(R.string.profile_data_bulletins,
                    user.bulletinCount,
                    Math.round(user.completion * 100.0))));
                updateViews.setTextViewText(R.id.widget_user_name, Html.fromHtml(app.getString(R.string.user_hello, user.login)));
                updateViews.setViewVisibility(R.id.widget_user_login,View.GONE);
                updateViews.setViewVisibility(R.id.widget_user_data, View.VISIBLE);
            } else {
                updateViews.setViewVisibility(R.id.widget_user_data, View.GONE);
                updateViews.setViewVisibility(R.id.widget_user_login,View.VISIBLE);
                // Clears both texts so the layout keeps no data from an earlier user.
                updateViews.setTextViewText(R.id.widget_user_bulletins, "");
                updateViews.setTextViewText(R.id.widget_user_name, "");
            }

            // Hidden in both branches once the fetch has finished.
            updateViews.setViewVisibility(R.id.widget_counter_menu, View.GONE);

            applyClickIntent(app, updateViews);

            // Replaces the whole widget layout, which is why the click intent was set again just
            // above.
            appWidgetManager.updateAppWidget(appWidgetIds, updateViews);
        }
    }
}
