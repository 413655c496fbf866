/*
 * Sends app analytics to two sinks: a SettingsStore tracker, which receives events built by
 * ScreenEventBuilder, EventBuilder and TimingEventBuilder, and FirebaseAnalytics, with
 * crash-reporter keys and a StatWorker queue on some paths. Most action and event calls resolve
 * string resource ids into category and action text through logResourcePair or logResourceEvent.
 * Those two then pass the action id on to sendStatEvent and sendNativeMenuEvent, which consult the
 * static tables to decide whether, and under what name, the action also goes to the stat queue or
 * to Firebase. startTiming and finishTiming share the timings store keyed by category id, so a
 * finish reports only after a start for the same category. setAttribute records the latest "url"
 * value, and later stat events are enqueued with it.
 */
package app.analytics;

import android.app.Activity;
import android.os.Bundle;
import android.util.SparseArray;
import android.util.SparseBooleanArray;

import com.google.firebase.analytics.FirebaseAnalytics;

import app.log.Logger;

import crash.CrashReporter;

import tracking.EventBuilder;
import tracking.ScreenEventBuilder;
import config.SettingsStore;
import tracking.TimingEventBuilder;

import ru.norlavia.android.app.App;
import ru.norlavia.android.app.R;
import ru.norlavia.android.app.service.StatWorker;
import ru.norlavia.android.app.util.SysUtils;
import ru.norlavia.android.app.util.TimingStore;

public class AnalyticsTracker implements AnalyticsLogger {
    /**
     * Maps screen string resource ids to the Firebase screen names used by trackActivityScreen.
     * Ids absent here still go through trackScreen but set no Firebase current screen. The search
     * and search-query screens share one name, and so do both favorites screens.
     */
    public static final SparseArray<String> screenTabNames = new SparseArray<String>() {{
        put(R.string.screen_sites, "TabAdd");
        put(R.string.screen_cities, "TabCity");
        put(R.string.screen_search, "TabSearch");
        put(R.string.screen_search_query, "TabSearch");
        put(R.string.screen_help, "TabHelp");
        put(R.string.screen_profile, "TabProfile");
        put(R.string.screen_bulletins, "TabBulletins");
        put(R.string.screen_messages, "TabMessages");
        put(R.string.screen_favorites, "TabFavorites");
        put(R.string.screen_favorites_new, "TabFavorites");
        put(R.string.screen_sales, "TabSales");
        put(R.string.screen_pay_profile, "TabPayProfile");
        put(R.string.screen_subscribe_search, "TabSubscribes");
    }};
    /**
     * Action resource ids that sendNativeMenuEvent turns into Firebase event names. Several
     * sharing, city-select and copy-URL actions each collapse into one shared name, and ids not
     * listed send nothing to Firebase by that path.
     */
    public static final SparseArray<String> nativeMenuTabNames = new SparseArray<String>() {{
        put(R.string.ga_action_my_profile, "native_menu_tab_profile");
        put(R.string.ga_action_deposit, "native_menu_tab_deposit");
        put(R.string.ga_action_my_bulletins, "native_menu_tab_my_bulletins");
        put(R.string.ga_action_my_messages, "native_menu_tab_messages");
        put(R.string.ga_action_my_subscribes, "native_menu_tab_subscribes");
        put(R.string.ga_action_search, "native_menu_tab_search");
        put(R.string.ga_action_my_favorites, "native_menu_tab_purchase_favorites");
        put(R.string.ga_action_my_sales, "native_menu_tab_sales");
        put(R.string.ga_action_add_bulletin, "native_menu_tab_add_bulletins");
        put(R.string.ga_action_change_city, "native_menu_tab_city_change");
        put(R.string.ga_action_change_profile, "native_menu_tab_exit");
        put(R.string.ga_action_create_subscribe, "native_menu_tab_new_subscribe");

        put(R.string.ga_action_sharing_bulletin_whatsapp, "native_menu_tab_share");
        put(R.string.ga_action__a1_share_bulletin, "native_menu_tab_share");
        put(R.string.ga_action__a1_share_bulletin_default, "native_menu_tab_share");
        put(R.string.ga_action__a1_share_dir, "native_menu_tab_share");
        put(R.string.ga_action__a1_share_dir_default, "native_menu_tab_share");

        put(R.string.ga_action_city_select_dropdown, "native_menu_tab_city_select");
        put(R.string.ga_action_city_select_switch, "native_menu_tab_city_select");

        put(R.string.ga_action_copy_bulletin_url_modal_copy_button, "native_menu_tab_copy_url");
        put(R.string.ga_action_copy_profile_url_modal_copy_button, "native_menu_tab_copy_url");
    }};
    /**
     * Explicit stat-event names that sendStatEvent checks before deriving a name from the resource
     * entry. They cover ids whose derived name would differ or not exist:
     * ga_action__a1_drawer_open would derive to action__a1__a1_drawer_open, and
     * ga_notification__a1_no_connection does not start with ga_action, so it has no derived name.
     */
    public static final SparseArray<String> actionNames = new SparseArray<String>() {{
        put(R.string.ga_action__a1__menu_unread_board_blinking, "action__a1__refresh");
        put(R.string.ga_action__a1__menu_unread_board_refresh, "action__a1__refresh");

        put(R.string.ga_action__a1_share_bulletin, "action__a1_share_bulletin");
        put(R.string.ga_action__a1_share_bulletin_default, "action__a1_share_bulletin_default");
        put(R.string.ga_action__a1_share_dir, "action__a1_share_dir");
        put(R.string.ga_action__a1_share_dir_default, "action__a1_share_dir_default");
        put(R.string.ga_action__a1_drawer_open, "action__a1_open_drawer");

        put(R.string.ga_action__a1_new_event_notifications, "action__a1_event_notification");
        put(R.string.ga_action__a1_new_messages_notifications, "action__a1_message_notification");
        put(R.string.ga_action__a1_new_searches_notifications, "action__a1_searches_notification");

        put(R.string.ga_action__a1_upload_file_on_activity_result, "action__a1_upload_file_selected");
        put(R.string.ga_action__a1_upload_file_on_start, "action__a1_upload_file_select_start");

        put(R.string.ga_action__a1_last_searches_continue_at_start, "action__a1_last_search_continue");

        put(R.string.ga_notification__a1_no_connection, "tech__a1_no_connection");
    }};
    /**
     * Read by sendStatEvent with a default of true, so only ids stored here as false are kept out
     * of the stat queue.
     */
    public static final SparseBooleanArray enabledFlags = new SparseBooleanArray() {{
        put(R.string.ga_action__a1__webview_content_loaded, false);
    }};

    public final App app;
    /**
     * Receives every screen, event and timing build, and holds the screen name that trackScreen
     * sets.
     */
    public final SettingsStore tracker;
    public final FirebaseAnalytics firebase;
    public final CrashReporter crashlytics;
    /**
     * Start times in epoch milliseconds, keyed by category resource id; startTiming writes them
     * and finishTiming consumes them.
     */
    public final TimingStore timings = new TimingStore();
    /**
     * The last value passed to setAttribute under the key "url"; it is null until then and is sent
     * with each stat event.
     */
    public String currentUrl;

    public AnalyticsTracker(App app, SettingsStore tracker, FirebaseAnalytics firebase, CrashReporter crashlytics) {
        // Each dependency is rejected up front when null, so later tracking calls use the fields
        // without checks.
        if (app == null)
            throw new NullPointerException("app is marked non-null but is null");
        if (tracker == null)
            throw new NullPointerException("tracker is marked non-null but is null");
        if (firebase == null)
            throw new NullPointerException("firebase is marked non-null but is null");
        if (crashlytics == null)
            throw new NullPointerException("crashlytics is marked non-null but is null");
        this.app = app;
        this.tracker = tracker;
        this.firebase = firebase;
        this.crashlytics = crashlytics;
    }

    @Override
    public synchronized void trackScreen(String screenName) {
        // The name is stored on the tracker before the screen event is built, because
        // ScreenEventBuilder is given no name here.
        tracker.setScreenName(screenName);
        tracker.track(new ScreenEventBuilder().build());
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.SCREEN_NAME, screenName);
        firebase.logEvent(FirebaseAnalytics.Event.SCREEN_VIEW, bundle);
        Logger.logWarningFor(this, "Screen: " + screenName, null);
    }

    @Override
    public void trackShare(String type, String id) {
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, type);
        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, id);
        firebase.logEvent(FirebaseAnalytics.Event.SHARE, bundle);
    }

    @Override
    public void trackRating(int rate, String type, String id) {
        Bundle bundle = new Bundle();
        bundle.putInt("rate", rate);
        bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, type);
        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, id);
        firebase.logEvent("rating", bundle);
    }

    @Override
    public void trackNavigation(int eventId) {
        // Uses the drawer category; logResourcePair also forwards eventId to the stat queue and
        // the native-menu lookup.
        logResourcePair(R.string.ga_category__name_a1_drawer, eventId);
    }

    @Override
    public void trackLogin(String method, boolean success, Number id, String login) {
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.METHOD, method);
        bundle.putBoolean("success", success);
        // A null id or login leaves that key out of the bundle. A non-null id of any Number type
        // is sent as a string, so 42L becomes "42".
        if (id != null)
            bundle.putString("id", String.valueOf(id));
        if (login != null)
            bundle.putString("login", login);
        firebase.logEvent(FirebaseAnalytics.Event.LOGIN, bundle);
    }

    @Override
    public void trackTechEvent(int eventId, String label, long value) {
        logResourceEvent(R.string.ga_category__name_a1_tech, eventId, label, value);
    }

    @Override
    public void trackAction(int actionId) {
        logResourcePair(R.string.ga_category__name_a1, actionId);
    }

    @Override
    public void finishTiming(int categoryId, int variableId, String label) {
        // The -1 default marks a missing start, which the time > 0 check skips. Example: a start
        // at 1000 and a finish at 1450 send 450 ms.
        long time = timings.get(categoryId, -1);
        if (time > 0) {
            logTiming(variableId, categoryId, System.currentTimeMillis() - time, label);
            // Clearing the start means each startTiming yields at most one report, and a second
            // finish sends nothing.
            timings.remove(categoryId);
        }
    }

    @Override
    public void startTiming(int categoryId) {
        // A repeated start for the same category replaces the earlier time, so the duration counts
        // from the latest start.
        timings.put(categoryId, System.currentTimeMillis());
    }

    @Override
    public void trackNavigationEvent(int eventId, String label, long value) {
        logResourceEvent(R.string.ga_category__name_a1_drawer, eventId, label, value);
    }

    @Override
    public void setAttribute(String key, String value) {
        firebase.setUserProperty(key, value);
        crashlytics.setCustomKey(key, value);
        // Only the "url" key also updates currentUrl; both sinks above receive every key.
        if (key.equals("url")) {
            currentUrl = value;
        }
    }

    @Override
    public synchronized void trackActivityScreen(int id, Activity activity) {
        String screenName = app.getString(id);
        trackScreen(screenName);
        String firebaseScreenName = screenTabNames.get(id, null);
        // Only ids in screenTabNames set the Firebase current screen, with the activity's simple
        // class name as the screen class.
        if (firebaseScreenName != null) {
            firebase.setCurrentScreen(activity, firebaseScreenName, activity.getClass().getSimpleName());
        }
    }

    @Override
    public void trackActionEvent(int eventId, String label, long value) {
        logResourceEvent(R.string.ga_category__name_a1, eventId, label, value);
    }

    @Override
    public void logCustomEvent(String id, Bundle data) {
        firebase.logEvent(id, data);
    }

    @Override
    public void trackContentView(String type, String id) {
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, type);
        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, id);
        firebase.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
    }

    public final void sendStatEvent(int eventId, String label) {
        // An id stored as false returns here before any name lookup; unlisted ids pass.
        if (!enabledFlags.get(eventId, true))
            return;
        String event = actionNames.get(eventId);
        if (event == null) { // Fall back to an event name derived from the resource entry name.
            String entryName = app.getResources().getResourceEntryName(eventId);
            // Only entries with the ga_action prefix get a derived name, with every occurrence of
            // that text replaced: the entry ga_action_search becomes action__a1_search.
            if (entryName != null && entryName.startsWith("ga_action")) {
                event = entryName.replace("ga_action", "action__a1");
            }
        }
        // Ids with neither a table name nor a ga_action entry name are not enqueued.
        if (event == null) {
            return;
        }
        try {
            // A RuntimeException from enqueueing is logged at debug level and does not reach the
            // caller.
            StatWorker.enqueueLogEvent(app, event, label, currentUrl);
        }
        catch (RuntimeException e) {
            SysUtils.logDebug(this, "Unable to send log event", e);
        }
    }

    public final void sendNativeMenuEvent(int actionId) {
        String event = nativeMenuTabNames.get(actionId, null);
        if (event == null) {
            return;
        }
        // Listed ids send their mapped name with origin "app" as the only parameter.
        Bundle bundle = new Bundle();
        bundle.putString("origin", "app");
        firebase.logEvent(event, bundle);
    }

    /**
     * Resolves both ids with app.getString and tracks the category/action event. It then sends
     * actionId to the stat queue with an empty label, and to the native-menu lookup, all under
     * this object's lock.
     */
    public final synchronized void logResourcePair(int categoryId, int actionId) {
        String category = app.getString(categoryId);
        String action = app.getString(actionId);
        tracker.track(new EventBuilder(category, action).build());
        sendStatEvent(actionId, "");
        sendNativeMenuEvent(actionId);
        Logger.logWarningFor(this, category + ": " + action, null);
    }

    /**
     * Same path as logResourcePair, except that label and value go into the tracked event and
     * label also becomes the stat event label.
     */
    public final synchronized void logResourceEvent(int categoryId, int actionId, String label, long value) {
        String category = app.getString(categoryId);
        String action = app.getString(actionId);
        tracker.track(new EventBuilder(category, action).setLabel(label).setValue(value).build());
        sendStatEvent(actionId, label);
        sendNativeMenuEvent(actionId);
        Logger.logWarningFor(this, category + ": " + action + ": " + label + " " + value, null);
    }

    public synchronized void logTiming(int variableId, int categoryId, long value, String label) {
        // variableId is resolved first, then categoryId; value is the elapsed milliseconds
        // computed by finishTiming.
        tracker.track(new TimingEventBuilder(app.getString(variableId), app.getString(categoryId), value).setLabel(label).build());
    }
}
