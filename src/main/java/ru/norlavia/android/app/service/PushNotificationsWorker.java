/*
 * Drives the push client through initialize, register, unregister and logout steps that are
 * requested through the work input. The static helpers enqueue INITIALIZE, optionally with a
 * TOKEN, as well as REGISTER or LOGOUT; process does nothing at all while the client reports that
 * it is unavailable. Each action catches runtime and model errors, logs them and still returns
 * null, so WorkManager never sees these failures. The nested BroadcastReceiver turns auth
 * broadcasts into REGISTER or LOGOUT work.
 */
package ru.norlavia.android.app.service;

import push.PushClient;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.annotation.NonNull;
import androidx.work.Data;
import androidx.work.WorkerParameters;

import ru.norlavia.android.app.model.exception.ModelException;
import ru.norlavia.android.app.ui.common.service.BaseWorker;
import ru.norlavia.android.app.util.SysUtils;
import ru.norlavia.android.app.util.StringUtils;

/**
 * Initializes, registers and unregisters the push client in the background.
 */
public class PushNotificationsWorker extends BaseWorker {

    public static final String TAG = "PushNotificationsWorker";
    public static final Class<PushNotificationsWorker> workerClass = PushNotificationsWorker.class;

    public static void enqueueInitialize(Context context) {
        enqueueWork(context, workerClass,
                actionBuilder("INITIALIZE")
                        .build());
    }

    public static void enqueueRegister(Context context) {
        enqueueWork(context, workerClass,
                actionBuilder("REGISTER")
                        .build());
    }

    /**
     * Hands a new token to the client: INITIALIZE with TOKEN takes the initializeWithToken branch.
     */
    public static void enqueueTokenUpdate(Context context, String token) {
        enqueueWork(context, workerClass,
                actionBuilder("INITIALIZE")
                        .putString("TOKEN", token)
                        .build());
    }

    public static void enqueueLogout(Context context) {
        enqueueWork(context, workerClass,
                actionBuilder("LOGOUT")
                        .build());
    }

    /**
     * Taken once from the component in the constructor and shared by all the actions.
     */
    public final PushClient pushClient;


    public PushNotificationsWorker(
            @NonNull Context appContext, @NonNull WorkerParameters params
    ) {
        super(appContext, params);
        this.pushClient = component.getPushClient();
    }

    @Override
    public Data process(Data input) {
        // Checked before the action is read, so even a null or unknown action returns null here
        // rather than throwing.
        if (!pushClient.isAvailable()) {
            return null;
        }

        final String action = getAction(input);
        if (action != null) {
            switch (action) {
                case "INITIALIZE": {
                    try {
                        final String newToken = input.getString("TOKEN");
                        // When StringUtils.isEmpty judges the TOKEN empty, plain initialize runs;
                        // otherwise the given token is passed on.
                        if (StringUtils.isEmpty(newToken)) {
                            pushClient.initialize();
                        } else {
                            pushClient.initializeWithToken(newToken);
                        }
                    } catch (RuntimeException | ModelException e) {
                        SysUtils.logError(TAG, "Unable to initialize push-client", e);
                    }
                    return null;
                }
                case "REGISTER": {
                    try {
                        // On a client that is not initialized, REGISTER initializes it instead of
                        // registering.
                        if (pushClient.isInitialized()) {
                            pushClient.register();
                        } else {
                            pushClient.initialize();
                        }
                    } catch (RuntimeException | ModelException e) {
                        SysUtils.logError(TAG, "Unable to register push-client", e);
                    }
                    return null;
                }
                case "UNREGISTER": {
                    try {
                        // Does nothing when the client is not initialized.
                        if (pushClient.isInitialized()) {
                            pushClient.unregister();
                        }
                    } catch (RuntimeException | ModelException e) {
                        SysUtils.logError(TAG, "Unable to unregister push-client", e);
                    }
                    return null;
                }
                case "LOGOUT": {
                    try {
                        // Only for an initialized client: it unregisters and then registers again,
                        // in that order; if unregister throws, register is skipped and the error
                        // is logged.
                        if (pushClient.isInitialized()) {
                            pushClient.unregister();
                            pushClient.register();
                        }
                    } catch (RuntimeException | ModelException e) {
                        SysUtils.logError(TAG, "Unable to logout push-client", e);
                    }
                    return null;
                }
                default:
                    break;
            }
        }
        // Reached only for a null or unrecognized action while the client is available.
        throw new IllegalArgumentException("Unknown action " + action);
    }

    /**
     * Maps auth broadcasts to push work; actionFilter lists the three actions that it handles.
     */
    public static class BroadcastReceiver extends android.content.BroadcastReceiver {

        public static final IntentFilter actionFilter = new IntentFilter();

        static {
            actionFilter.addAction("ru.norlavia.android.app.broadcast.AUTH_LOGGED_IN");
            actionFilter.addAction("ru.norlavia.android.app.broadcast.AUTH_LOGGED_OUT");
            actionFilter.addAction("ru.norlavia.android.app.broadcast.AUTH_RING_CHANGED");
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // A null intent action becomes an empty string, because switching on null would throw;
            // the empty string matches no case and is ignored.
            final String action = SysUtils.firstNonNull(intent.getAction(), "");
            switch (action) {
                case "ru.norlavia.android.app.broadcast.AUTH_LOGGED_IN": {
                    PushNotificationsWorker.enqueueRegister(context);
                    break;
                }
                case "ru.norlavia.android.app.broadcast.AUTH_LOGGED_OUT": {
                    // Logout enqueues LOGOUT, which unregisters and then registers an initialized
                    // client again.
                    PushNotificationsWorker.enqueueLogout(context);
                    break;
                }
                case "ru.norlavia.android.app.broadcast.AUTH_RING_CHANGED": {
                    // A ring change is handled exactly like a login.
                    PushNotificationsWorker.enqueueRegister(context);
                    break;
                }
            }
        }

    }

}
