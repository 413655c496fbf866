/*
 * ApiCall that runs a RemoteCall with an EventSink and settles the sink with the outcome. Remote
 * failures are turned into exceptions through StatusConverter. Dead-object errors are rethrown so
 * the caller can handle them. Auto-resolve and feature questions are passed straight through to
 * the RemoteCall.
 */
package app.playservices;

import android.os.DeadObjectException;
import android.os.RemoteException;

import com.google.android.gms.common.Feature;
import com.google.android.gms.common.api.Status;

import tasks.EventSink;

public final class FeatureCheckedCall extends FeatureApiCall {
    
    private final RemoteCall executor;
    private final StatusConverter converter;
    private final EventSink taskSource;

    public FeatureCheckedCall(int requestId, RemoteCall executor, EventSink taskSource, StatusConverter converter) {
        super(requestId);
        this.taskSource = taskSource;
        this.executor = executor;
        this.converter = converter;
        // Request id 2 cannot be used with an executor that auto-resolves; this is enforced at
        // construction.
        if (requestId == 2 && executor.shouldAutoResolve()) {
            throw new IllegalArgumentException("Best-effort write calls cannot pass methods that should auto-resolve missing features.");
        }
    }

    @Override
    final void onFailure(Status status) {
        StatusConverter converter = this.converter;
        // The Status is turned into an exception so the sink always fails with an Exception, never
        // with a raw Status.
        this.taskSource.trySetException(converter.toException(status));
    }

    @Override
    public final void onException(Exception exception) {
        this.taskSource.trySetException(exception);
    }

    @Override
    final void doExecute(ClientHandle client) throws DeadObjectException {
        try {
            this.executor.execute(client.getClient(), this.taskSource);
        }
        catch (DeadObjectException e) {
            throw e;
        }
        catch (RemoteException e) {
            // Any other RemoteException becomes a code 19 Status through toStatus, then a
            // converted exception.
            this.onFailure(toStatus(e));
        }
        catch (RuntimeException e) {
            this.taskSource.trySetException(e);
        }

    }

    @Override
    protected final void notifyClient(ActivityResultHook broker, boolean enabled) {
        // Registers the task's sink with the hook, not the executor.
        broker.trackTask(this.taskSource, enabled);
    }

    @Override
    public final boolean shouldAutoResolve(ClientHandle client) {
        return this.executor.shouldAutoResolve();
    }

    @Override
    public final Feature[] getRequiredFeatures(ClientHandle client) {
        return this.executor.getFeatures();
    }
}
