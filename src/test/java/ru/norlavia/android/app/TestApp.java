package ru.norlavia.android.app;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.work.Configuration;
import androidx.work.testing.SynchronousExecutor;
import androidx.work.testing.WorkManagerTestInitHelper;

import apistub.ApiServer;

import org.robolectric.util.ReflectionHelpers;

/**
 * The real App, with what the host does before it: the replacement of the site's API (stubs/server) started on
 * loopback and the app's "api.origin" setting pointed at it, a fresh local broadcast bus, and WorkManager's test
 * driver running work at once.
 */
public class TestApp extends App {
    public static ApiServer server;

    @Override
    public void onCreate() {
        if (server == null) {
            server = ApiServer.start();
            System.setProperty("api.origin", server.origin());
        } else {
            // a new App is a fresh device: the server starts again from its data file
            server.reset();
        }
        // a new App is a new process: no receivers of earlier Apps on the local broadcast bus
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        WorkManagerTestInitHelper.initializeTestWorkManager(this,
                new Configuration.Builder().setExecutor(new SynchronousExecutor()).build());
        super.onCreate();
    }
}
