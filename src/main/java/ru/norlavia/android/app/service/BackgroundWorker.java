/*
 * Runs two background actions that are chosen by the action string in the work input: a config
 * refresh through a ConfigUpdater built from the shared component, and an advertising id send
 * followed by a daily repeat. The static enqueue methods put the action into Data and pass it to
 * enqueueWork, and process reads it back with getAction. The nested SendAdvertisingIdWorker is
 * that daily job; it reaches the component through App instead of through the inherited fields.
 */
package ru.norlavia.android.app.service;

import sync.ConfigUpdater;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.BackoffPolicy;
import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.util.concurrent.TimeUnit;

import ru.norlavia.android.app.App;
import ru.norlavia.android.app.model.exception.ModelException;
import ru.norlavia.android.app.ui.common.service.BaseWorker;
import ru.norlavia.android.app.util.SysUtils;

/**
 * Performs background app actions: config update and advertising id sending.
 */
public class BackgroundWorker extends BaseWorker {

    /**
     * Enqueues a one-off send; the daily schedule is set up only when this run reaches process.
     */
    public static void enqueueAdvertisingIdSend(Context context) {
        enqueueWork(context, BackgroundWorker.class,
                actionBuilder(ACTION_SEND_ADVERTISING_ID).build());
    }

    public static void enqueueConfigUpdate(Context context) {
        enqueueWork(context, BackgroundWorker.class,
                actionBuilder(ACTION_UPDATE_CONFIG).build());
    }

    private static final String ACTION_UPDATE_CONFIG = "UPDATE_CONFIG";

    private static final String ACTION_SEND_ADVERTISING_ID = "ACTION_SEND_ADVERTISING_ID";

    public BackgroundWorker(@NonNull Context appContext, @NonNull WorkerParameters params) {
        super(appContext, params);
    }

    @Override
    public Data process(Data input) throws ModelException {
        final String action = getAction(input);
        if (ACTION_UPDATE_CONFIG.equals(action)) {
            // Each run builds a fresh ConfigUpdater from the component's API service and stored
            // config provider.
            new ConfigUpdater(component.getApiService(), component.getStoredConfigProvider()).update();
        } else if (ACTION_SEND_ADVERTISING_ID.equals(action)) {
            // The one-off send runs before the scheduling step, so if it throws, the exception
            // leaves process and the periodic work is not enqueued on that run.
            component.getAdvertisingIdRegistrar().sendAdvertisingId();
            // KEEP leaves an existing job with this unique name untouched, so repeated sends do
            // not restart the daily period; each run needs a connected network and a battery that
            // is not low, and a retry backs off exponentially from one hour.
            WorkManager.getInstance(app)
                    .enqueueUniquePeriodicWork("ru.norlavia.android.app.work.SEND_ADVERTISING_ID",
                            ExistingPeriodicWorkPolicy.KEEP,
                            new PeriodicWorkRequest.Builder(SendAdvertisingIdWorker.class, 1,
                                    TimeUnit.DAYS)
                                    .setConstraints(new Constraints.Builder()
                                            .setRequiresBatteryNotLow(true)
                                            .setRequiredNetworkType(NetworkType.CONNECTED)
                                            .build())
                                    .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 1, TimeUnit.HOURS)
                                    .build()
                    );
        }

        // Returns null for both actions, and an action that matches neither also falls through to
        // here without throwing.
        return null;
    }

    /**
     * Daily job that either reports success or logs the error and reports failure; it never
     * returns retry, so the backoff settings above are not used by it.
     */
    public static class SendAdvertisingIdWorker extends Worker {

        public SendAdvertisingIdWorker(@NonNull Context context, @NonNull WorkerParameters params) {
            super(context, params);
        }

        @NonNull
        @Override
        public Result doWork() {
            try {
                // This class extends Worker directly, so the component comes from the application
                // context.
                App.fromContext(getApplicationContext()).getComponent().getAdvertisingIdRegistrar().sendAdvertisingId();
                return Result.success();
            } catch (RuntimeException | ModelException e) {
                SysUtils.logDebug(this, "Unable to periodic send advertising id", e);
                return Result.failure();
            }
        }
    }
}
