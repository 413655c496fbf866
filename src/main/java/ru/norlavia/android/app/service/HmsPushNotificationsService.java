/*
 * Receives push tokens and messages from the HMS push service. A new token is queued as an update
 * through PushNotificationsWorker. A message with data entries is copied key by key into a Bundle
 * and passed, with its sender, to the application's shared NotificationHandler. Any
 * RuntimeException on that path is logged instead of being thrown out of the callback.
 */
package ru.norlavia.android.app.service;

import android.os.Bundle;

import com.huawei.hms.push.HmsMessageService;
import com.huawei.hms.push.RemoteMessage;

import java.util.Map;

import app.log.Logger;
import app.notifications.NotificationHandler;

import ru.norlavia.android.app.App;

/**
 * Receives push messages from the HMS push service and passes their data payload to the shared
 * NotificationHandler.
 */
public class HmsPushNotificationsService extends HmsMessageService {

  /**
   * Both fields are read once, when the service instance is created, from the App singleton and
   * its component.
   */
  public final App app = App.getInstance();
  public final NotificationHandler notifier = app.getComponent().getNotificationHandler();

  @Override
  public void onNewToken(String token) {
    super.onNewToken(token);
    PushNotificationsWorker.enqueueTokenUpdate(this, token);
  }

  @Override
  public void onMessageReceived(RemoteMessage remoteMessage) {
    try {
      super.onMessageReceived(remoteMessage);
      // Messages with no data entries stop here and never reach the handler.
      if (remoteMessage == null || remoteMessage.getData() == null || remoteMessage.getData().isEmpty()) {
        return;
      }
      String from = remoteMessage.getFrom();
      Bundle data = new Bundle();
      for (Map.Entry<String, String> entry : remoteMessage.getDataOfMap().entrySet()) {
        data.putString(entry.getKey(), entry.getValue());
      }
      notifier.handlePush(data, from);
    } catch (RuntimeException e) {
      Logger.logErrorFor(this, "Unable to show push notification", e);
    }
  }

}
