/*
 * ApiCall that hands the work to a callback. doExecute passes the client to callback.h, and both
 * failure paths end in callback.j with a Status. Any IllegalStateException thrown while reporting
 * is logged and not rethrown.
 */
package app.playservices;

import android.os.DeadObjectException;
import android.util.Log;

import com.google.android.gms.common.api.Status;

public final class CallbackApiCall extends ApiCall {
    
    private final com.google.android.gms.common.api.internal.a_2 callback;
    
    public CallbackApiCall(int method, com.google.android.gms.common.api.internal.a_2 callback) {
        super(method);
        this.callback = com.google.android.gms.common.internal.m_2.n(callback, "Null methods are not runnable.");
    }

    @Override
    final void onFailure(Status status) {
        try {
            callback.j(status);
        } catch (IllegalStateException e) {
            Log.w("ApiCallRunner", "Exception reporting failure", e);
        }

    }

    @Override
    final void onException(Exception exception) {
        // Exceptions become Status code 10, unlike the code 19 that ApiCall.toStatus uses for
        // remote failures.
        Status status = new Status(10, exception.getClass().getSimpleName() + ": " + exception.getLocalizedMessage());

        try {
            callback.j(status);
        } catch (IllegalStateException e) {
            Log.w("ApiCallRunner", "Exception reporting failure", e);
        }

    }

    @Override
    final void doExecute(ClientHandle client) throws DeadObjectException {
        try {
            callback.h(client.getClient());
        } catch (RuntimeException e) {
            onException(e);
        }

    }

    @Override
    protected final void notifyClient(ActivityResultHook broker, boolean bEnabled) {
        // Registers the callback itself with the hook, not a task.
        broker.trackMethod(callback, bEnabled);
    }
}
