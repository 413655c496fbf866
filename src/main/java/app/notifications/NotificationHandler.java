/*
 * Turns incoming push bundles into Android notifications and keeps the launcher badge and unread
 * widgets in step with the counts those bundles carry. handlePush sends a sync bundle to syncToken
 * and any other bundle to handleNotification, then confirms reception through pushClient when the
 * bundle has a b_id. handleNotification first ensures the channel exists, updates the badge and
 * cancels notifications whose unread count is zero, then dispatches on the type field to one of
 * the show methods. Message, event and search notifications each keep a fixed id (1, 2, 3), so a
 * new one replaces the last, and they collapse into a counted summary when more than one item is
 * unread; default and promo share id 4. A logout broadcast feeds all-zero counts through the same
 * badge and clearing path.
 */
package app.notifications;

import app.analytics.AnalyticsLogger;
import app.auth.AuthSession;
import app.deeplink.DeepLinkRouter;
import app.norlavia.SiteUrls;

import push.PushClient;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.Calendar;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.norlavia.android.app.App;
import ru.norlavia.android.app.R;
import ru.norlavia.android.app.model.exception.ModelException;
import ru.norlavia.android.app.ui.widget.CounterWidgetProvider;
import ru.norlavia.android.app.ui.widget.MenuWidgetProvider;
import ru.norlavia.android.app.util.ImageLoader;
import ru.norlavia.android.app.util.NavigationUtils;
import ru.norlavia.android.app.util.StringUtils;
import ru.norlavia.android.app.util.SysUtils;
import counters.CounterSource;

public class NotificationHandler {

    public static final String TAG = "b";
    /**
     * Source of request codes for the url-based PendingIntents. It starts at 100, so the first
     * call yields 101, which keeps these codes apart from the fixed codes 1 to 4 used by the tab
     * intents.
     */
    public static final AtomicInteger requestCodes = new AtomicInteger(100);
    public final App app;
    public final PushClient pushClient;
    public final CounterSource unreadCounts;
    public final DeepLinkRouter navigator;
    public final AuthSession authSession;
    public final SharedPreferences prefs;
    /**
     * Set once ensureChannel has found or created the channel, so later calls skip the system
     * lookup; volatile so a value set on one thread is seen by others.
     */
    public volatile boolean channelCreated = false;
    public final LocalBroadcastManager broadcastManager;
    public final AnalyticsLogger analytics;

    public NotificationHandler(App app, PushClient pushClient, CounterSource counterSource, DeepLinkRouter deepLinkRouter, AuthSession authSession, SharedPreferences sharedPreferences, LocalBroadcastManager localBroadcastManager, AnalyticsLogger analyticsLogger) {
        this.app = app;
        this.pushClient = pushClient;
        this.unreadCounts = counterSource;
        this.navigator = deepLinkRouter;
        this.authSession = authSession;
        this.prefs = sharedPreferences;
        this.broadcastManager = localBroadcastManager;
        this.analytics = analyticsLogger;
        // On logout, all four counts are faked as zero, so the badge is set to 0 and notifications
        // 1, 2 and 3 are cancelled through the ordinary push path.
        localBroadcastManager.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Bundle bundle = new Bundle();
                bundle.putString("badge", "0");
                bundle.putString("badgeUnreadMessages", "0");
                bundle.putString("badgeUnreadEvents", "0");
                bundle.putString("badgeUnreadSearches", "0");
                NotificationHandler.this.updateBadgeCount(bundle);
                NotificationHandler.this.clearReadNotifications(bundle);
            }
        }, new IntentFilter("ru.norlavia.android.app.broadcast.AUTH_LOGGED_OUT"));
        // The widgets that show the unread total follow each change of the counters.
        localBroadcastManager.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                CounterWidgetProvider.requestUpdate(context);
                MenuWidgetProvider.requestUpdate(context);
            }
        }, new IntentFilter("ru.norlavia.android.app.broadcast.COUNT_UNREAD_NOTIFICATIONS_CHANGED"));
    }

    /**
     * An empty token is only logged. A non-empty token is sent only when pushClient is
     * initialized, and is otherwise dropped without any log.
     */
    public final void syncToken(Bundle bundle) throws ModelException {
        String token = bundle.getString("token");
        if (StringUtils.isEmpty(token)) {
            SysUtils.logError(TAG, "Sync token is empty", null);
        } else if (this.pushClient.isInitialized()) {
            this.pushClient.updateToken(token);
        }
    }

    /**
     * An empty bundle is neither handled nor confirmed. An error while handling jumps to the outer
     * catch before b_id is read, so that push is not confirmed; a failure in confirmation alone
     * gets its own log line.
     */
    public void handlePush(Bundle bundle, String from) {
        try {
            if (bundle.isEmpty()) {
                return;
            }
            if ("sync".equals(bundle.getString("type"))) {
                syncToken(bundle);
            } else {
                handleNotification(bundle);
            }
            String pushId = bundle.getString("b_id");
            if (StringUtils.isEmpty(pushId)) {
                return;
            }
            try {
                if (this.pushClient.isInitialized()) {
                    this.pushClient.confirmReception(pushId);
                }
            } catch (RuntimeException | ModelException e) {
                SysUtils.logError(TAG, "Unable to confirm reception " + from + ":" + bundle, e);
            }
        } catch (RuntimeException | ModelException e) {
            SysUtils.logError(TAG, "Unable to handle push message " + from + ":" + bundle, e);
        }
    }

    /**
     * The channel must exist before the first notification is built on API 26 and up. Counts are
     * applied before display so a stale notification is cancelled first. A missing type becomes
     * unknown and falls to showDefaultNotification.
     */
    public final void handleNotification(Bundle bundle) {
        ensureChannel();
        updateBadgeCount(bundle);
        clearReadNotifications(bundle);
        String type = bundle.getString("type", "unknown");
        switch (type) {
            case "saved_search":
                showSearchNotification(bundle);
                return;
            case "event":
                showEventNotification(bundle);
                return;
            case "promo":
                showPromoNotification(bundle);
                return;
            case "message":
                showMessageNotification(bundle);
                return;
            default:
                showDefaultNotification(bundle);
                return;
        }
    }

    /**
     * Bundle values are read as strings. A missing key returns defaultValue quietly, while
     * non-numeric text such as abc returns it with a logged error.
     */
    public static int getIntOrDefault(Bundle bundle, String key, int defaultValue) {
        String value = bundle.getString(key, null);
        if (value == null) {
            return defaultValue;
        }
        try {
            return Integer.parseInt(value);
        } catch (RuntimeException e) {
            SysUtils.logError(TAG, "Unable to parse int", e);
            return defaultValue;
        }
    }

    /**
     * A badge field of 0 or more is used as is; a missing or unparsable one reads as -1 and falls
     * back to the total from getUnreadCount. Either way the change broadcast goes out first, and
     * the constructor's second receiver turns it into widget updates.
     */
    public final void updateBadgeCount(Bundle bundle) {
        int badge = getIntOrDefault(bundle, "badge", -1);
        if (badge >= 0) {
            this.broadcastManager.sendBroadcast(new Intent("ru.norlavia.android.app.broadcast.COUNT_UNREAD_NOTIFICATIONS_CHANGED"));
            SysUtils.setBadgeCount(this.app, badge);
        } else {
            this.broadcastManager.sendBroadcast(new Intent("ru.norlavia.android.app.broadcast.COUNT_UNREAD_NOTIFICATIONS_CHANGED"));
            SysUtils.setBadgeCount(this.app, getUnreadCount());
        }
    }

    public static Intent withNewTask(Intent intent) {
        return intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    }

    /**
     * Each call draws a new request code, so notifications with different urls keep separate
     * PendingIntents instead of one replacing another.
     */
    public final PendingIntent contentIntent(String url) {
        return PendingIntent.getActivity(this.app, requestCodes.incrementAndGet(), withNewTask(this.navigator.webIntent(url)), SysUtils.PENDING_INTENT_IMMUTABLE | PendingIntent.FLAG_CANCEL_CURRENT);
    }

    /**
     * Like contentIntent, but the target intent also carries notificationId, tying the action to
     * the notification it sits on.
     */
    public final PendingIntent actionIntent(String url, int notificationId) {
        return PendingIntent.getActivity(this.app, requestCodes.incrementAndGet(), withNewTask(this.navigator.webPageIntent(url, notificationId)), SysUtils.PENDING_INTENT_IMMUTABLE | PendingIntent.FLAG_CANCEL_CURRENT);
    }

    /**
     * Expects a JSON array of objects with title and link strings, and each object becomes a
     * button with no icon. A bad element stops the loop, and the buttons added before it stay in
     * place.
     */
    public final void addActions(String actionsJson, NotificationCompat.Builder builder, int notificationId) {
        try {
            JSONArray actions = new JSONArray(actionsJson);
            for (int i = 0; i < actions.length(); i++) {
                JSONObject action = actions.getJSONObject(i);
                builder.addAction(0, action.getString("title"), actionIntent(action.getString("link"), notificationId));
            }
        } catch (JSONException e) {
            SysUtils.logError(TAG, "Unable to parse actions JSON", e);
        } catch (RuntimeException e) {
            SysUtils.logError(TAG, "Unable to attach actions", e);
        }
    }

    /**
     * Only urls starting with http, which includes https, are loaded. loadBitmap returns the
     * bitmap directly, so the caller waits for it. A null result leaves the notification without a
     * large icon.
     */
    public static void attachThumbnail(String url, NotificationCompat.Builder builder, String title, Context context) {
        if (StringUtils.isEmpty(url) || !url.startsWith("http")) {
            return;
        }
        try {
            Bitmap bitmap = ImageLoader.loadBitmap(context, url);
            if (bitmap != null) {
                builder.setLargeIcon(bitmap);
            }
        } catch (RuntimeException e) {
            SysUtils.logError(TAG, "Unable to attach thumbnail", e);
        }
    }

    /**
     * Throws NullPointerException if the notification service is unavailable.
     */
    public final void cancelNotification(int id) {
        NotificationManager notificationManager = (NotificationManager) this.app.getSystemService(Context.NOTIFICATION_SERVICE);
        Objects.requireNonNull(notificationManager);
        notificationManager.cancel(id);
    }

    /**
     * Only an explicit zero cancels; a missing key reads as -1 and leaves the notification shown.
     * The ids match the show methods: 1 for messages, 2 for events and 3 for searches.
     */
    public final void clearReadNotifications(Bundle bundle) {
        if (getIntOrDefault(bundle, "badgeUnreadMessages", -1) == 0) {
            cancelNotification(1);
        }
        if (getIntOrDefault(bundle, "badgeUnreadEvents", -1) == 0) {
            cancelNotification(2);
        }
        if (getIntOrDefault(bundle, "badgeUnreadSearches", -1) == 0) {
            cancelNotification(3);
        }
    }

    /**
     * Does nothing below API 26, where channels do not exist. An existing channel with this id is
     * left untouched, so its user settings survive.
     */
    public final void ensureChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = (NotificationManager) this.app.getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationManager == null || this.channelCreated) {
                return;
            }
            if (notificationManager.getNotificationChannel("default_channel_id") == null) {
                NotificationChannel channel = new NotificationChannel("default_channel_id", "Уведомления", NotificationManager.IMPORTANCE_DEFAULT);
                channel.setShowBadge(true);
                notificationManager.createNotificationChannel(channel);
            }
            this.channelCreated = true;
        }
    }

    // On failure the count is treated as a single unread item
    public final int getCount(String key) {
        try {
            if (this.authSession.isAuthorized()) {
                // A key absent from the counts map yields 0 through firstNonNull, and a signed-out
                // user always gets 0.
                return ((Integer) SysUtils.firstNonNull(this.unreadCounts.getCounts().get(key), 0)).intValue();
            }
            return 0;
        } catch (RuntimeException | ModelException e) {
            SysUtils.logError(TAG, "Unable to get counts", e);
            return 1;
        }
    }

    /**
     * Unlike getCount, a failure here yields 0, so the badge fallback in updateBadgeCount sets 0
     * rather than 1.
     */
    public final int getUnreadCount() {
        try {
            if (this.authSession.isAuthorized()) {
                return this.unreadCounts.getCounts().getTotal();
            }
            return 0;
        } catch (RuntimeException | ModelException e) {
            SysUtils.logError(TAG, "Unable to get counts", e);
            return 0;
        }
    }

    // Below API 26 the quiet hours and user preferences turn off sound, vibration and lights
    public final int notificationDefaults() {
        // -1 keeps every default bit. On API 26 and up it is returned directly, because there the
        // channel settings govern sound and vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            return -1;
        }
        Resources resources = this.app.getApplicationContext().getResources();
        long silenceAfter = this.prefs.getLong("notification_silence_time_after", resources.getInteger(R.integer.notification_silence_time_after_default));
        long silenceBefore = this.prefs.getLong("notification_silence_time_before", resources.getInteger(R.integer.notification_silence_time_before_default));
        Calendar instance = Calendar.getInstance();
        long seconds = NavigationUtils.toSeconds(instance.get(Calendar.HOUR_OF_DAY), instance.get(Calendar.MINUTE));
        boolean silenceEnabled = this.prefs.getBoolean("notification_silence_enabled", true);
        // The window is [after, before) when after is smaller, and otherwise it wraps past
        // midnight. For example, with after 79200, before 28800 and a current value of 82800, the
        // test seconds >= after holds, so the notification is silenced. Equal bounds make the
        // wrapped test true at every time.
        boolean inSilenceWindow = silenceAfter < silenceBefore ? seconds >= silenceAfter && seconds < silenceBefore : seconds >= silenceAfter || seconds < silenceBefore;
        boolean silenced = silenceEnabled && inSilenceWindow;
        // -2, -3 and -5 clear the bit values 1, 2 and 4 of the all-defaults mask, which
        // NotificationCompat uses for sound, vibration and lights. Silencing clears all three,
        // while each preference clears only its own.
        int defaults = (silenced || this.prefs.getBoolean("notification_without_sound", false)) ? -2 : -1;
        if (silenced || this.prefs.getBoolean("notification_without_vibration", false)) {
            defaults &= -3;
        }
        return (silenced || this.prefs.getBoolean("notification_without_lights", false)) ? defaults & (-5) : defaults;
    }

    /**
     * The count both chooses the plural form and fills the string's format argument.
     */
    public final String getPluralString(int pluralsRes, int count) {
        return this.app.getResources().getQuantityString(pluralsRes, count, Integer.valueOf(count));
    }

    /**
     * With count 3, the collapsed title uses the plural for 3, while the expanded summary uses the
     * plural for 2, the items beyond the one shown. The original title appears only in the
     * expanded view.
     */
    public final NotificationCompat.Builder applyGroupedStyle(NotificationCompat.Builder builder, String title, String text, int pluralsRes, int count) {
        builder.setContentTitle(getPluralString(pluralsRes, count)).setContentText(text).setStyle(new NotificationCompat.BigTextStyle().setBigContentTitle(title).bigText(text).setSummaryText("И еще " + getPluralString(pluralsRes, count - 1))).setNumber(count);
        return builder;
    }

    /**
     * The four tab intents use fixed request codes 1 to 4 with FLAG_UPDATE_CURRENT, so each call
     * reuses and refreshes one PendingIntent per tab.
     */
    public final PendingIntent messagesIntent() {
        return PendingIntent.getActivity(this.app, 1, withNewTask(this.navigator.messagesTabIntent()), SysUtils.PENDING_INTENT_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    }

    public final PendingIntent eventsIntent() {
        return PendingIntent.getActivity(this.app, 2, withNewTask(this.navigator.eventsTabIntent()), SysUtils.PENDING_INTENT_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    }

    public final PendingIntent subscriptionsIntent() {
        return PendingIntent.getActivity(this.app, 3, withNewTask(this.navigator.savedSearchesIntent()), SysUtils.PENDING_INTENT_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    }

    public final PendingIntent homeIntent() {
        return PendingIntent.getActivity(this.app, 4, withNewTask(this.navigator.homeIntent()), SysUtils.PENDING_INTENT_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Every notification goes to the channel that ensureChannel creates, is dismissed on tap, and
     * takes its sound, vibration and light defaults from notificationDefaults.
     */
    public final NotificationCompat.Builder newChannelBuilder(PendingIntent pendingIntent) {
        int notificationDefaults = notificationDefaults();
        return new NotificationCompat.Builder(this.app, "default_channel_id").setSmallIcon(R.drawable.ic_stat_notification).setColor(this.app.getResources().getColor(R.color.accent)).setContentIntent(pendingIntent).setAutoCancel(true).setDefaults(notificationDefaults);
    }

    /**
     * Reusing an id replaces the notification already shown under it.
     */
    public final void notify(int id, Notification notification) {
        NotificationManager notificationManager = (NotificationManager) this.app.getSystemService(Context.NOTIFICATION_SERVICE);
        Objects.requireNonNull(notificationManager);
        notificationManager.notify(id, notification);
    }

    /**
     * The unread count comes from badgeUnreadMessages, or from the unreadDialogs counter when that
     * field is absent. Above 1, the notification becomes a summary that opens the messages tab.
     * Otherwise it opens the bundle url, or else a messaging url built from dialog_id, or else a
     * fixed messaging page.
     */
    public final void showMessageNotification(Bundle bundle) {
        String title = bundle.getString("title", "Сообщение");
        String text = bundle.getString("text", "");
        int unread = getIntOrDefault(bundle, "badgeUnreadMessages", -1);
        int count = unread < 0 ? getCount("unreadDialogs") : unread;
        NotificationCompat.Builder builder;
        if (count > 1) {
            builder = applyGroupedStyle(newChannelBuilder(messagesIntent()), title, text, R.plurals.message_notification_more_title, count);
        } else {
            String url = bundle.getString("url");
            String dialogId = bundle.getString("dialog_id");
            if (StringUtils.isEmpty(url)) {
                if (!StringUtils.isEmpty(dialogId)) {
                    url = SiteUrls.messagingUrl(dialogId);
                } else {
                    url = "https://www.classifieds.example/personal/messaging";
                }
            }
            builder = newChannelBuilder(contentIntent(url)).setContentTitle(title).setContentText(text).setStyle(new NotificationCompat.BigTextStyle().bigText(text));
        }
        attachThumbnail(bundle.getString("thumb_url"), builder, title, this.app);
        this.analytics.trackAction(R.string.gaEventShowNotificationMessage);
        notify(1, builder.setGroup("messages").build());
    }

    /**
     * Counts as in showMessageNotification, but from badgeUnreadEvents or the unreadNotifications
     * counter. A single event opens its url, or the events tab when it has none. Action buttons
     * from the actions array are added in both cases and bound to id 2.
     */
    public final void showEventNotification(Bundle bundle) {
        String title = bundle.getString("title", "");
        int unread = getIntOrDefault(bundle, "badgeUnreadEvents", -1);
        int count = unread < 0 ? getCount("unreadNotifications") : unread;
        NotificationCompat.Builder builder = count > 1 ? applyGroupedStyle(newChannelBuilder(eventsIntent()), "Новое событие", title, R.plurals.event_notification_more_title, count) : newChannelBuilder(StringUtils.isEmpty(bundle.getString("url")) ? eventsIntent() : contentIntent(bundle.getString("url"))).setContentTitle("Новое событие").setContentText(title);
        addActions(bundle.getString("actions", "[]"), builder, 2);
        attachThumbnail(bundle.getString("thumb_url"), builder, title, this.app);
        this.analytics.trackAction(R.string.gaEventShowNotificationEvent);
        notify(2, builder.setGroup("events").build());
    }

    /**
     * Unlike messages and events, there is no counter fallback here: a missing badgeUnreadSearches
     * reads as -1 and gives the single-search form.
     */
    public final void showSearchNotification(Bundle bundle) {
        String title = bundle.getString("title", "");
        int unread = getIntOrDefault(bundle, "badgeUnreadSearches", -1);
        NotificationCompat.Builder builder = unread > 1 ? applyGroupedStyle(newChannelBuilder(subscriptionsIntent()), "Подписка", title, R.plurals.saved_searches_notification_more_title, unread) : newChannelBuilder(StringUtils.isEmpty(bundle.getString("url")) ? subscriptionsIntent() : contentIntent(bundle.getString("url"))).setContentTitle("Подписка").setContentText(title);
        this.analytics.trackAction(R.string.gaEventShowNotificationSavedSearch);
        notify(3, builder.setGroup("searches").build());
    }

    /**
     * Shows nothing unless title, text and url are all non-empty. Id 4 is shared with promo, so
     * each replaces the other.
     */
    public final void showDefaultNotification(Bundle bundle) {
        String title = bundle.getString("title");
        String text = bundle.getString("text");
        String url = bundle.getString("url");
        if (StringUtils.isEmpty(title) || StringUtils.isEmpty(text) || StringUtils.isEmpty(url)) {
            return;
        }
        NotificationCompat.Builder builder = newChannelBuilder(contentIntent(url));
        builder.setContentTitle(title).setContentText(text);
        this.analytics.trackAction(R.string.gaEventShowNotificationDefault);
        notify(4, builder.setGroup("promo").build());
    }

    public final void showPromoNotification(Bundle bundle) {
        String title = bundle.getString("title", "");
        String url = bundle.getString("url");
        // Without a url this opens the home intent through homeIntent().
        PendingIntent pendingIntent = StringUtils.isEmpty(url) ? homeIntent() : contentIntent(url);
        NotificationCompat.Builder builder = newChannelBuilder(pendingIntent).setContentTitle("Полезное").setContentText(title);
        this.analytics.trackAction(R.string.gaEventShowNotificationPromo);
        notify(4, builder.setGroup("promo").build());
    }
}
