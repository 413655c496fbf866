/*
 * Manager task that reports a ConnectionResult with code 16 and no resolution to a service-binding
 * callback.
 */
package app.playservices;

import com.google.android.gms.common.ConnectionResult;

public final class ReportConnectionTask extends ManagerTask {
    
    private final com.google.android.gms.common.internal.c_2.c_3 callback;

    public ReportConnectionTask(ResolveClientsTask task, TaskHandler handler, com.google.android.gms.common.internal.c_2.c_3 callback) {
        super(handler);
        this.callback = callback;
    }

    @Override
    public final void execute() {
        // The error code is fixed at 16 whatever made the client unavailable.
        ConnectionResult result = new ConnectionResult(16, null);
        callback.a(result);
    }
    
}
