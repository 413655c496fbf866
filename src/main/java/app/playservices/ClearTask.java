/*
 * Listener call with request id 4. It removes the listener registered under its ApiKey from the
 * client and completes its task with FALSE. It never asks for auto-resolution and declares no
 * required features.
 */
package app.playservices;

import com.google.android.gms.common.Feature;

import tasks.EventSink;

import util.Casts;

public final class ClearTask extends ListenerCall {

    private final ApiKey key;
    
    public ClearTask(ApiKey key, EventSink taskSource) {
        super(4, taskSource);
        this.key = key;
    }

    @Override
    protected final void notifyClient(ActivityResultHook broker, boolean bEnabled) {
    }

    @Override
    public final boolean shouldAutoResolve(ClientHandle clientHandle) {
        // The lookup result is only passed to Casts.check; the method always answers false.
        Casts.check(clientHandle.getListeners().get(key));
        return false;
    }

    @Override
    public final Feature[] getRequiredFeatures(ClientHandle clientHandle) {
        Casts.check(clientHandle.getListeners().get(key));
        // Always returns null, whatever the lookup gives.
        return null;
    }

    @Override
    public final void process(ClientHandle clientHandle) {
        // The listener is removed before the task completes, so the FALSE result is set only after
        // the entry is gone.
        Casts.check(clientHandle.getListeners().remove(key));
        taskSource.trySetResult(Boolean.FALSE);
    }
    
}
