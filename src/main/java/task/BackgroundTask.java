package task;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import callback.ResultCallback;
import ru.norlavia.android.app.util.SysUtils;

/**
 * Runs runInBackground off the main thread and hands its value to the callback on the main
 * thread. A task that throws delivers null.
 */
public abstract class BackgroundTask {

    public static final ExecutorService executor = Executors.newCachedThreadPool();

    public final ResultCallback callback;

    public BackgroundTask(ResultCallback callback) {
        this.callback = callback;
    }

    public abstract Object runInBackground();

    public void execute() {
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        executor.execute(() -> {
            Object result = null;
            try {
                result = runInBackground();
            } catch (RuntimeException ex) {
                SysUtils.logError(getClass().getSimpleName(), "Background task failed", ex);
            }
            final Object value = result;
            mainHandler.post(() -> callback.onResult(value));
        });
    }
}
