package loader;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.loader.content.AsyncTaskLoader;

import provider.FailingProvider;
import provider.Future;
import provider.InstanceProvider;

import ru.norlavia.android.app.App;
import ru.norlavia.android.app.model.exception.ModelException;

/**
 * Loader that runs load() in the background and delivers its value, or the exception it threw, as
 * a Future. It loads again when one of the broadcasts given to reloadOn arrives.
 */
public abstract class DataLoader<T> extends AsyncTaskLoader<Future<T>> {

    public final App app;
    /**
     * When true a delivered result is kept and handed out again on the next start without loading;
     * when false every start loads again.
     */
    public final boolean keepResult;
    public Future<T> result;
    public LocalBroadcastManager broadcastManager;
    public BroadcastReceiver reloadReceiver;

    public DataLoader(Context context, boolean keepResult) {
        super(context);
        this.app = App.fromContext(context);
        this.keepResult = keepResult;
    }

    public abstract T load() throws ModelException;

    @Override
    public Future<T> loadInBackground() {
        try {
            return new InstanceProvider<>(load());
        } catch (Exception e) {
            return new FailingProvider<>(e);
        }
    }

    /**
     * Marks the content as changed, so a started loader loads again, on each of these broadcasts
     * until the loader is reset.
     */
    public void reloadOn(LocalBroadcastManager broadcastManager, IntentFilter filter) {
        if (reloadReceiver == null) {
            reloadReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    onContentChanged();
                }
            };
        } else {
            this.broadcastManager.unregisterReceiver(reloadReceiver);
        }
        this.broadcastManager = broadcastManager;
        broadcastManager.registerReceiver(reloadReceiver, filter);
    }

    @Override
    public void deliverResult(Future<T> data) {
        if (isReset()) {
            return;
        }
        result = data;
        if (isStarted()) {
            super.deliverResult(data);
        }
    }

    @Override
    protected void onStartLoading() {
        if (result != null) {
            deliverResult(result);
        }
        if (takeContentChanged() || result == null || !keepResult) {
            forceLoad();
        }
    }

    @Override
    protected void onStopLoading() {
        cancelLoad();
    }

    @Override
    protected void onReset() {
        super.onReset();
        onStopLoading();
        result = null;
        if (reloadReceiver != null) {
            broadcastManager.unregisterReceiver(reloadReceiver);
            reloadReceiver = null;
        }
    }
}
