/*
 * Manager task that reports a ConnectionResult failure to the ApiClientManager that owns the
 * ResolveClientsTask.
 */
package app.playservices;

import com.google.android.gms.common.ConnectionResult;

public final class ConnectionFailedTask extends ManagerTask {
    
    private final ResolveClientsTask owner;
    private final ConnectionResult result;

    public ConnectionFailedTask(ResolveClientsTask task, TaskHandler handler, ConnectionResult result) {
        super(handler);
        this.owner = task;
        this.result = result;
    }

    @Override
    public final void execute() {
        // owner.owner reaches the ApiClientManager through the ResolveClientsTask that posted this
        // task.
        ApiClientManager.failConnection(this.owner.owner, this.result);
    }

}
