/*
 * Binding-result callback for a single API. It holds the ApiClientManager weakly and, while the
 * manager is in step 0, records failed results and moves the manager on once the step is complete.
 * It must be called on the client's handler thread, and all state changes happen under the
 * manager's lock.
 */
package app.playservices;

import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;

import java.lang.ref.WeakReference;

public final class ServiceBindingCallback implements com.google.android.gms.common.internal.c_2.c_3 {
    
    /**
     * Weak, so this callback does not keep the manager alive; once the manager is collected, a()
     * does nothing.
     */
    private final WeakReference managerRef;
    private final com.google.android.gms.common.api.a_2 api;
    /**
     * Read by ResolveClientsTask through isAutoResolve to decide which group a client belongs to.
     */
    private final boolean autoResolve;

    public ServiceBindingCallback(ApiClientManager manager, com.google.android.gms.common.api.a_2 api, boolean autoResolve) {
        this.managerRef = new WeakReference(manager);
        this.api = api;
        this.autoResolve = autoResolve;
    }

    static boolean isAutoResolve(ServiceBindingCallback client) {
        return client.autoResolve;
    }

    @Override
    public final void a(ConnectionResult result) {
        ApiClientManager manager = (ApiClientManager) this.managerRef.get();
        if (manager != null) {
            // Checks that the current looper is the API client's handler looper, with the thread
            // message given.
            com.google.android.gms.common.internal.m_2.q(Looper.myLooper() == ApiClientManager.getClientState(manager).apiClient.k(), "onReportServiceBinding must be called on the GoogleApiClient handler thread");
            ApiClientManager.getLock(manager).lock();

            try {
                // Results that arrive outside step 0 are ignored; the lock is still released.
                if (ApiClientManager.isInStep(manager, 0)) {
                    // The failure is recorded only when result.l() returns false.
                    if (!result.l()) {
                        ApiClientManager.recordConnectionFailure(manager, result, this.api, this.autoResolve);
                    }

                    if (ApiClientManager.isStepComplete(manager)) {
                        ApiClientManager.advanceStep(manager);
                    }

                    return;
                }
            } finally {
                // The return inside try still passes through here, so the lock is released on
                // every path.
                ApiClientManager.getLock(manager).unlock();
            }

        }
    }
}
