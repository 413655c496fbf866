/*
 * Base for WorkManager jobs. Subclasses implement process, which maps the input Data to optional
 * output Data, and doWork turns every outcome, including thrown errors, into a Result. Static
 * helpers put an action string under the "ACTION" key and enqueue a one-time request for a given
 * worker class, and getAction reads that key back inside process.
 */
package ru.norlavia.android.app.ui.common.service;

import app.di.AppComponent;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import ru.norlavia.android.app.App;
import ru.norlavia.android.app.model.exception.ModelException;
import ru.norlavia.android.app.util.SysUtils;

public abstract class BaseWorker extends Worker {

    public final App app;
    public final AppComponent component;


    public BaseWorker(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
        // Resolved at construction, so subclasses can use app and component inside process.
        this.app = App.fromContext(context);
        this.component = app.getComponent();
    }

    public static String getAction(Data data) {
        return data.getString("ACTION");
    }

    public static Data.Builder actionBuilder(String action) {
        return new Data.Builder().putString("ACTION", action);
    }

    public static void enqueueWork(Context context, Class workerClass, Data inputData) {
        // The request carries no constraints, so it runs once as soon as WorkManager schedules it.
        WorkManager.getInstance(context).enqueue(createRequest(workerClass, inputData));
    }

    public static OneTimeWorkRequest createRequest(Class workerClass, Data inputData) {
        return new OneTimeWorkRequest.Builder(workerClass).setInputData(inputData).build();
    }

    @NonNull
    @Override
    public ListenableWorker.Result doWork() {
        try {
            // Lets the compiler accept the InterruptedException handler below.
            if (false) {
                throw (InterruptedException) null;
            }
            Data input = getInputData();
            Data output = process(input);
            // A null result from process counts as success with empty output.
            if (output == null) {
                return ListenableWorker.Result.success();
            } else {
                return ListenableWorker.Result.success(output);
            }
        } catch (InterruptedException ex) {
            SysUtils.logDebug(this, "Interrupted work " + this, ex);
            // Restores the interrupt flag, which is cleared once the exception is thrown.
            Thread.currentThread().interrupt();
            // Every failure path returns failure rather than retry, so WorkManager does not rerun
            // a failed job.
            return ListenableWorker.Result.failure();
        } catch (Exception ex) {
            SysUtils.logDebug(this, "Unable to handle intent " + this, ex);
            return ListenableWorker.Result.failure();
        } catch (Throwable th) {
            // Errors that are not exceptions are wrapped in a RuntimeException for logging, and
            // the job still reports failure instead of letting them escape doWork.
            SysUtils.logDebug(this, "Unable to handle intent " + this, new RuntimeException(th));
            return ListenableWorker.Result.failure();
        }
    }

    @Override
    public String toString() {
        // Includes the input data so the log messages in doWork identify which job failed.
        return getClass().getCanonicalName() + " " + getInputData();
    }


    public abstract Data process(Data inputData) throws ModelException;
}
