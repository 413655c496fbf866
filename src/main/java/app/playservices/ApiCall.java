/*
 * Base type for queued API calls that carry a request id. Subclasses report results through
 * onFailure or onException, run against a ClientHandle in doExecute, and register with an
 * ActivityResultHook in notifyClient.
 */
package app.playservices;

import android.os.DeadObjectException;
import android.os.RemoteException;

import com.google.android.gms.common.api.Status;

public abstract class ApiCall {
    
    protected final int requestId;
    
    ApiCall(int requestId) {
        this.requestId = requestId;
    }
    
    /**
     * Status code 19 with class name and message; a RemoteException with no message gives
     * "RemoteException: null".
     */
    protected static Status toStatus(RemoteException exception) {
        String message = exception.getClass().getSimpleName() + ": " + exception.getLocalizedMessage();
        return new Status(19, message);
    }
    
    abstract void onFailure(Status status);

    abstract void onException(Exception exception);

    abstract void doExecute(ClientHandle client) throws DeadObjectException;
    
    protected abstract void notifyClient(ActivityResultHook activityResultHook, boolean enabled);
}
