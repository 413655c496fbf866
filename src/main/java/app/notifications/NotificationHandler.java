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

/**
 * Notification ids are fixed per kind: 1 messages, 2 events, 3 searches, 4 shared by promo and
 * default, so a newer one of a kind replaces the older.
 */
public class NotificationHandler {

    public static final String TAG = "b";
    /**
     * Starts at 100, above the fixed request codes 1–4, so per-URL PendingIntents never match the
     * tab intents until the counter wraps.
     */
    public static final AtomicInteger requestCodes = new AtomicInteger(100);
    public final App app;
    public final PushClient tokenSync;
    public final CounterSource unreadCounts;
    public final DeepLinkRouter intents;
    public final AuthSession loginState;
    public final SharedPreferences prefs;
    /**
     * Only saves the system lookup after the first success; a race just repeats the lookup.
     */
    public volatile boolean channelCreated = false;
    public final LocalBroadcastManager broadcastManager;
    public final AnalyticsLogger analytics;

    public NotificationHandler(App app, PushClient pushClient, CounterSource counterSource, DeepLinkRouter deepLinkRouter, AuthSession authSession, SharedPreferences sharedPreferences, LocalBroadcastManager localBroadcastManager, AnalyticsLogger analyticsLogger) {
        this.app = app;
        this.tokenSync = pushClient;
        this.unreadCounts = counterSource;
        this.intents = deepLinkRouter;
        this.loginState = authSession;
        this.prefs = sharedPreferences;
        this.broadcastManager = localBroadcastManager;
        this.analytics = analyticsLogger;
        // On logout, a bundle of zero counters goes through the normal badge and cleanup path,
        // resetting the badge and cancelling ids 1–3.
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
     * An empty token is logged and dropped; an uninitialized client drops it silently.
     */
    public final void syncToken(Bundle bundle) throws ModelException {
        String string = bundle.getString("token");
        if (StringUtils.isEmpty(string)) {
            SysUtils.logError(TAG, "Sync token is empty", null);
        } else if (this.tokenSync.isInitialized()) {
            this.tokenSync.updateToken(string);
        }
    }

    public void handlePush(Bundle bundle, String str) {
        try {
            // An empty bundle is neither handled nor confirmed.
            if (bundle.isEmpty()) {
                return;
            }
            if ("sync".equals(bundle.getString("type"))) {
                syncToken(bundle);
            } else {
                handleNotification(bundle);
            }
            // Confirmation only runs if handling did not throw; a failure there skips straight to
            // the outer catch.
            String string = bundle.getString("b_id");
            if (StringUtils.isEmpty(string)) {
                return;
            }
            // A separate catch keeps a confirmation failure from being logged as a handling
            // failure.
            try {
                if (this.tokenSync.isInitialized()) {
                    this.tokenSync.confirmReception(string);
                }
            } catch (RuntimeException | ModelException e) {
                SysUtils.logError(TAG, "Unable to confirm reception " + str + ":" + bundle, e);
            }
        } catch (RuntimeException | ModelException e10) {
            SysUtils.logError(TAG, "Unable to handle push message " + str + ":" + bundle, e10);
        }
    }

    public final void handleNotification(Bundle bundle) {
        // The channel must exist before any notify below; badge and cleanup run for every type,
        // including unknown ones.
        ensureChannel();
        updateBadgeCount(bundle);
        clearReadNotifications(bundle);
        String string = bundle.getString("type", "unknown");
        switch (string) {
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
     * An absent key, or text that is not a number, gives the default. A value stored under another
     * type also reads back as null from getString, so it counts as absent.
     */
    public static int getIntOrDefault(Bundle bundle, String key, int defaultValue) {
        String value = bundle.getString(key, null);
        if (value == null) {
            return defaultValue;
        }
        try {
            return Integer.parseInt(value);
        } catch (RuntimeException e10) {
            SysUtils.logError(TAG, "Unable to parse int", e10);
            return defaultValue;
        }
    }

    public final void updateBadgeCount(Bundle bundle) {
        // -1 marks "not sent": then the badge comes from the server totals. The change broadcast
        // goes out either way.
        int intOrDefault = getIntOrDefault(bundle, "badge", -1);
        if (intOrDefault >= 0) {
            this.broadcastManager.sendBroadcast(new Intent("ru.norlavia.android.app.broadcast.COUNT_UNREAD_NOTIFICATIONS_CHANGED"));
            SysUtils.setBadgeCount(this.app, intOrDefault);
        } else {
            this.broadcastManager.sendBroadcast(new Intent("ru.norlavia.android.app.broadcast.COUNT_UNREAD_NOTIFICATIONS_CHANGED"));
            SysUtils.setBadgeCount(this.app, getUnreadCount());
        }
    }

    public static Intent withNewTask(Intent intent) {
        return intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    }

    /**
     * A fresh request code per call keeps each URL's PendingIntent separate, so one does not reuse
     * another's target.
     */
    public final PendingIntent contentIntent(String str) {
        return PendingIntent.getActivity(this.app, requestCodes.incrementAndGet(), withNewTask(this.intents.webIntent(str)), SysUtils.PENDING_INTENT_IMMUTABLE | PendingIntent.FLAG_CANCEL_CURRENT);
    }

    public final PendingIntent actionIntent(String str, int i10) {
        return PendingIntent.getActivity(this.app, requestCodes.incrementAndGet(), withNewTask(this.intents.webPageIntent(str, i10)), SysUtils.PENDING_INTENT_IMMUTABLE | PendingIntent.FLAG_CANCEL_CURRENT);
    }

    /**
     * Actions before a bad element are already added and stay. Missing title or link throws
     * JSONException and stops the loop.
     */
    public final void addActions(String str, NotificationCompat.Builder builder, int i10) {
        try {
            JSONArray jSONArray = new JSONArray(str);
            for (int i11 = 0; i11 < jSONArray.length(); i11++) {
                JSONObject jSONObject = jSONArray.getJSONObject(i11);
                builder.addAction(0, jSONObject.getString("title"), actionIntent(jSONObject.getString("link"), i10));
            }
        } catch (JSONException e10) {
            SysUtils.logError(TAG, "Unable to parse actions JSON", e10);
        } catch (RuntimeException e11) {
            SysUtils.logError(TAG, "Unable to attach actions", e11);
        }
    }

    public static void attachThumbnail(String str, NotificationCompat.Builder builder, String str2, Context context) {
        // Only values starting with "http" are fetched. A null bitmap leaves the builder without a
        // large icon.
        if (StringUtils.isEmpty(str) || !str.startsWith("http")) {
            return;
        }
        try {
            Bitmap loadBitmap = ImageLoader.loadBitmap(context, str);
            if (loadBitmap != null) {
                builder.setLargeIcon(loadBitmap);
            }
        } catch (RuntimeException e10) {
            SysUtils.logError(TAG, "Unable to attach thumbnail", e10);
        }
    }

    public final void cancelNotification(int i10) {
        NotificationManager notificationManager = (NotificationManager) this.app.getSystemService(Context.NOTIFICATION_SERVICE);
        Objects.requireNonNull(notificationManager);
        notificationManager.cancel(i10);
    }

    /**
     * Only an explicit 0 cancels; absent (-1) or positive counts leave the notification shown.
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

    public final void ensureChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = (NotificationManager) this.app.getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationManager == null || this.channelCreated) {
                return;
            }
            // The flag is set even when the channel already existed, so later calls skip this
            // lookup.
            if (notificationManager.getNotificationChannel("default_channel_id") == null) {
                NotificationChannel createChannel = new NotificationChannel("default_channel_id", "Уведомления", NotificationManager.IMPORTANCE_DEFAULT);
                createChannel.setShowBadge(true);
                notificationManager.createNotificationChannel(createChannel);
            }
            this.channelCreated = true;
        }
    }

    // On failure the count is treated as a single unread item
    public final int getCount(String str) {
        try {
            // Logged out, or no entry for the key, gives 0. The failure value 1 still selects the
            // single-item layout, since grouping needs more than 1.
            if (this.loginState.isAuthorized()) {
                return ((Integer) SysUtils.firstNonNull(this.unreadCounts.getCounts().get(str), 0)).intValue();
            }
            return 0;
        } catch (RuntimeException | ModelException e10) {
            SysUtils.logError(TAG, "Unable to get counts", e10);
            return 1;
        }
    }

    public final int getUnreadCount() {
        try {
            if (this.loginState.isAuthorized()) {
                // Unlike getCount, a failure here gives 0, so the badge clears rather than
                // guessing.
                return this.unreadCounts.getCounts().getTotal();
            }
            return 0;
        } catch (RuntimeException | ModelException e10) {
            SysUtils.logError(TAG, "Unable to get counts", e10);
            return 0;
        }
    }

    // Below API 26 the quiet hours and user preferences turn off sound, vibration and lights
    public final int notificationDefaults() {
        // From API 26 the channel governs sound and lights, so all defaults are kept.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            return -1;
        }
        Resources resources = this.app.getApplicationContext().getResources();
        long silenceAfter = this.prefs.getLong("notification_silence_time_after", resources.getInteger(R.integer.notification_silence_time_after_default));
        long silenceBefore = this.prefs.getLong("notification_silence_time_before", resources.getInteger(R.integer.notification_silence_time_before_default));
        Calendar instance = Calendar.getInstance();
        long seconds = NavigationUtils.toSeconds(instance.get(Calendar.HOUR_OF_DAY), instance.get(Calendar.MINUTE));
        boolean silenceEnabled = this.prefs.getBoolean("notification_silence_enabled", true);
        // When after < before the window lies within one day. Otherwise it wraps midnight: after
        // 22:00, before 08:00 silences 23:30 but not 12:00. Equal bounds silence the whole day.
        boolean inSilenceWindow = silenceAfter < silenceBefore ? seconds >= silenceAfter && seconds < silenceBefore : seconds >= silenceAfter || seconds < silenceBefore;
        boolean silenced = silenceEnabled && inSilenceWindow;
        // -1 keeps every bit; -2 clears bit 0; & -3 clears bit 1; & -5 clears bit 2.
        int defaults = (silenced || this.prefs.getBoolean("notification_without_sound", false)) ? -2 : -1;
        if (silenced || this.prefs.getBoolean("notification_without_vibration", false)) {
            defaults &= -3;
        }
        return (silenced || this.prefs.getBoolean("notification_without_lights", false)) ? defaults & (-5) : defaults;
    }

    public final String getPluralString(int i10, int i11) {
        return this.app.getResources().getQuantityString(i10, i11, Integer.valueOf(i11));
    }

    /**
     * Callers pass a count above 1, so the summary plural gets at least 1. For example, 3 gives a
     * title for 3 and "И еще" with 2.
     */
    public final NotificationCompat.Builder applyGroupedStyle(NotificationCompat.Builder builder, String str, String str2, int i10, int i11) {
        builder.setContentTitle(getPluralString(i10, i11)).setContentText(str2).setStyle(new NotificationCompat.BigTextStyle().setBigContentTitle(str).bigText(str2).setSummaryText("И еще " + getPluralString(i10, i11 - 1))).setNumber(i11);
        return builder;
    }

    /**
     * Fixed request codes 1–4 keep the four tab targets distinct from each other and from the
     * counter-based codes.
     */
    public final PendingIntent messagesIntent() {
        return PendingIntent.getActivity(this.app, 1, withNewTask(this.intents.messagesTabIntent()), SysUtils.PENDING_INTENT_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    }

    public final PendingIntent eventsIntent() {
        return PendingIntent.getActivity(this.app, 2, withNewTask(this.intents.eventsTabIntent()), SysUtils.PENDING_INTENT_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    }

    public final PendingIntent subscriptionsIntent() {
        return PendingIntent.getActivity(this.app, 3, withNewTask(this.intents.feedIntent()), SysUtils.PENDING_INTENT_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    }

    public final PendingIntent feedIntent() {
        return PendingIntent.getActivity(this.app, 4, withNewTask(this.intents.homeIntent()), SysUtils.PENDING_INTENT_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    }

    public final NotificationCompat.Builder newChannelBuilder(PendingIntent pendingIntent) {
        int notificationDefaults = notificationDefaults();
        return new NotificationCompat.Builder(this.app, "default_channel_id").setSmallIcon(R.drawable.ic_stat_notification).setColor(this.app.getResources().getColor(R.color.accent)).setContentIntent(pendingIntent).setAutoCancel(true).setDefaults(notificationDefaults);
    }

    public final void notify(int i10, Notification notification) {
        NotificationManager notificationManager = (NotificationManager) this.app.getSystemService(Context.NOTIFICATION_SERVICE);
        Objects.requireNonNull(notificationManager);
        notificationManager.notify(i10, notification);
    }

    public final void showMessageNotification(Bundle bundle) {
        String string = bundle.getString("title", "Сообщение");
        String string2 = bundle.getString("text", "");
        int intOrDefault = getIntOrDefault(bundle, "badgeUnreadMessages", -1);
        // The bundle's counter wins; only a missing one falls back to the server count.
        int count = intOrDefault < 0 ? getCount("unreadDialogs") : intOrDefault;
        NotificationCompat.Builder applyGroupedStyle;
        if (count > 1) {
            applyGroupedStyle = applyGroupedStyle(newChannelBuilder(messagesIntent()), string, string2, R.plurals.message_notification_more_title, count);
        } else {
            String url = bundle.getString("url");
            String dialogId = bundle.getString("dialog_id");
            // Link fallback: explicit url, then the dialog built from dialog_id, then the
            // messaging page.
            if (StringUtils.isEmpty(url)) {
                if (!StringUtils.isEmpty(dialogId)) {
                    url = SiteUrls.messagingUrl(dialogId);
                } else {
                    url = "https://www.classifieds.example/personal/messaging";
                }
            }
            applyGroupedStyle = newChannelBuilder(contentIntent(url)).setContentTitle(string).setContentText(string2).setStyle(new NotificationCompat.BigTextStyle().bigText(string2));
        }
        attachThumbnail(bundle.getString("thumb_url"), applyGroupedStyle, string, this.app);
        this.analytics.trackAction(R.string.gaEventShowNotificationMessage);
        notify(1, applyGroupedStyle.setGroup("messages").build());
    }

    public final void showEventNotification(Bundle bundle) {
        String string = bundle.getString("title", "");
        int intOrDefault = getIntOrDefault(bundle, "badgeUnreadEvents", -1);
        int count = intOrDefault < 0 ? getCount("unreadNotifications") : intOrDefault;
        // Grouped always opens the events tab; single uses url when present.
        NotificationCompat.Builder applyGroupedStyle = count > 1 ? applyGroupedStyle(newChannelBuilder(eventsIntent()), "Новое событие", string, R.plurals.event_notification_more_title, count) : newChannelBuilder(StringUtils.isEmpty(bundle.getString("url")) ? eventsIntent() : contentIntent(bundle.getString("url"))).setContentTitle("Новое событие").setContentText(string);
        // Actions go on both layouts; a missing "actions" key parses as an empty array.
        addActions(bundle.getString("actions", "[]"), applyGroupedStyle, 2);
        attachThumbnail(bundle.getString("thumb_url"), applyGroupedStyle, string, this.app);
        this.analytics.trackAction(R.string.gaEventShowNotificationEvent);
        notify(2, applyGroupedStyle.setGroup("events").build());
    }

    public final void showSearchNotification(Bundle bundle) {
        String string = bundle.getString("title", "");
        int intOrDefault = getIntOrDefault(bundle, "badgeUnreadSearches", -1);
        // No server fallback here: a missing counter (-1) gives the single layout.
        NotificationCompat.Builder applyGroupedStyle = intOrDefault > 1 ? applyGroupedStyle(newChannelBuilder(subscriptionsIntent()), "Подписка", string, R.plurals.saved_searches_notification_more_title, intOrDefault) : newChannelBuilder(StringUtils.isEmpty(bundle.getString("url")) ? subscriptionsIntent() : contentIntent(bundle.getString("url"))).setContentTitle("Подписка").setContentText(string);
        this.analytics.trackAction(R.string.gaEventShowNotificationSavedSearch);
        notify(3, applyGroupedStyle.setGroup("searches").build());
    }

    public final void showDefaultNotification(Bundle bundle) {
        String string = bundle.getString("title");
        String string2 = bundle.getString("text");
        String string3 = bundle.getString("url");
        // All three fields are required; otherwise nothing is shown and nothing is logged.
        if (StringUtils.isEmpty(string) || StringUtils.isEmpty(string2) || StringUtils.isEmpty(string3)) {
            return;
        }
        NotificationCompat.Builder newChannelBuilder = newChannelBuilder(contentIntent(string3));
        newChannelBuilder.setContentTitle(string).setContentText(string2);
        this.analytics.trackAction(R.string.gaEventShowNotificationDefault);
        notify(4, newChannelBuilder.setGroup("promo").build());
    }

    public final void showPromoNotification(Bundle bundle) {
        String string = bundle.getString("title", "");
        String string2 = bundle.getString("url");
        // Without a url this opens the home intent through feedIntent().
        PendingIntent feedIntent = StringUtils.isEmpty(string2) ? feedIntent() : contentIntent(string2);
        NotificationCompat.Builder contentText = newChannelBuilder(feedIntent).setContentTitle("Полезное").setContentText(string);
        this.analytics.trackAction(R.string.gaEventShowNotificationPromo);
        notify(4, contentText.setGroup("promo").build());
    }
}
