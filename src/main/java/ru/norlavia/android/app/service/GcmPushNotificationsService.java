/*
 * Receives Firebase push messages and token refreshes, and drops both when the services_type
 * preference names a different service. The data of a message is copied into a Bundle and passed,
 * together with the sender, to the notification handler; a new token only enqueues push client
 * initialization. Dependencies come from App.getInstance during construction, which can wait up to
 * about a second for the App to exist and throws if it never does.
 */
package ru.norlavia.android.app.service;

import android.content.SharedPreferences;
import android.os.Bundle;

import app.log.Logger;
import app.notifications.NotificationHandler;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

import ru.norlavia.android.app.App;

/**
 * GCM service.
 */
public class GcmPushNotificationsService extends FirebaseMessagingService {

    public final App app;
    public final NotificationHandler notifier;
    public final SharedPreferences preferences;

    public GcmPushNotificationsService() {
        this.app = App.getInstance();
        this.notifier = app.getComponent().getNotificationHandler();
        this.preferences = app.getComponent().getSettingsPreferences();
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {
        try {
            // Returns early for a foreign service type, a null message or a message without a data
            // map.
            if (hasForeignServiceType() || message == null || message.getData() == null) {
                return;
            }

            final String from = message.getFrom();
            final Bundle extras = new Bundle();
            for (Map.Entry<String, String> e : message.getData().entrySet()) {
                extras.putString(e.getKey(), e.getValue());
            }

            notifier.handlePush(extras, from);
        } catch (RuntimeException e) {
            // Runtime errors from the copying or handling are logged and swallowed, so they never
            // leave this callback.
            Logger.logErrorFor(this, "Unable to show push notification", e);
        }
    }

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        if (hasForeignServiceType()) {
            Logger.logInfoFor(this, "GCM token ignored because saved service is different", null);
            return;
        }
        // The token is not put into the work data, so the worker takes its plain initialize
        // branch.
        PushNotificationsWorker.enqueueInitialize(this);
    }

    /**
     * True only when a non-empty value other than GCM is stored; an empty or missing value and the
     * value GCM both give false.
     */
    public final boolean hasForeignServiceType() {
        String serviceType = preferences.getString("services_type", "");
        return !serviceType.isEmpty() && !"GCM".equals(serviceType);
    }

}
