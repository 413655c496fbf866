/*
 * Stand-in for Huawei HMS push's message service (HMS push is not served to this build). It holds only the members the
 * app's HmsPushNotificationsService calls or overrides; no HMS connection exists, so nothing here receives pushes or
 * tokens by itself: a host or a test delivers them by calling onNewToken / onMessageReceived on the service.
 */
package com.huawei.hms.push;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class HmsMessageService extends Service {

    /** Called with a new push token; the app's subclass hands it on. */
    public void onNewToken(String token) {
    }

    /** Called with a received message; the app's subclass hands its data on. */
    public void onMessageReceived(RemoteMessage message) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
