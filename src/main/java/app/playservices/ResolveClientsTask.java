/*
 * Checks service availability for every client in the map, then either posts a connection failure
 * or starts the connections. Clients are split into those that require Google Play services
 * without auto-resolve, and all the others. If any client falls in the first group, all of that
 * group must be available. Otherwise one available client in the second group is enough. On
 * success it starts sign-in when it is required, connects each client, and posts a
 * ReportConnectionTask for a required client that still reports unavailable.
 */
package app.playservices;

import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class ResolveClientsTask extends ClientTask {
    
    final ApiClientManager owner;
    private final Map clientCallbacks;

    public ResolveClientsTask(ApiClientManager owner, Map clientCallbacks) {
        super(owner, null);
        this.owner = owner;
        this.clientCallbacks = clientCallbacks;
    }

    @Override
    public final void perform() {
        ApiClientManager owner = this.owner;
        com.google.android.gms.common.internal.D_2 googleApiAvailability = new com.google.android.gms.common.internal.D_2(ApiClientManager.getApiAvailability(owner));
        // Stays -1 when the map is empty, and since -1 is not 0 an empty map ends with a failure
        // being posted.
        int errorCode = -1;
        List needsGooglePlayServices = new ArrayList();
        List noNeedGooglePlayServices = new ArrayList();

        for (com.google.android.gms.common.api.a_2.f apiClient : (Set<com.google.android.gms.common.api.a_2.f>) this.clientCallbacks.keySet()) {
            // A client goes into the first group only if it requires Play services and its
            // ServiceBindingCallback is not auto-resolve; the map values must be
            // ServiceBindingCallback instances.
            if (apiClient.requiresGooglePlayServices() && !ServiceBindingCallback.isAutoResolve((ServiceBindingCallback) this.clientCallbacks.get(apiClient))) {
                needsGooglePlayServices.add(apiClient);
            } else {
                noNeedGooglePlayServices.add(apiClient);
            }
        }

        int index = 0;
        // With no client in the first group, the loop stops at the first 0. For codes [2, 0, 3] it
        // stops at the second client with errorCode 0. For [2, 3] the last code, 3, is the one
        // kept.
        if (needsGooglePlayServices.isEmpty()) {
            int size = noNeedGooglePlayServices.size();

            // Stops at the first client that is available
            while (index < size) {
                com.google.android.gms.common.api.a_2.f apiClient = (com.google.android.gms.common.api.a_2.f) noNeedGooglePlayServices.get(index);
                errorCode = googleApiAvailability.b(ApiClientManager.getContext(this.owner), apiClient);
                ++index;
                if (errorCode == 0) {
                    break;
                }
            }
        } else {
            // Here every client must give 0. For codes [0, 2, 0] the loop stops at the second
            // client and 2 is reported.
            int size = needsGooglePlayServices.size();

            // Stops at the first client that is not available
            while (index < size) {
                com.google.android.gms.common.api.a_2.f apiClient = (com.google.android.gms.common.api.a_2.f) needsGooglePlayServices.get(index);
                errorCode = googleApiAvailability.b(ApiClientManager.getContext(this.owner), apiClient);
                ++index;
                if (errorCode != 0) {
                    break;
                }
            }
        }

        if (errorCode != 0) {
            ConnectionResult result = new ConnectionResult(errorCode, null);
            ApiClientManager manager = this.owner;
            // The failure is posted to the client-state handler, not handled here.
            ApiClientManager.getClientState(manager).post(new ConnectionFailedTask(this, manager, result));
        } else {
            ApiClientManager manager = this.owner;
            if (ApiClientManager.isSignInRequired(manager) && ApiClientManager.getSignInClient(manager) != null) {
                ApiClientManager.getSignInClient(manager).e();
            }

            // Availability is checked again for each client on this pass. A client that requires
            // Play services and still gets a non-zero code is reported with code 16 and is not
            // connected.
            for (com.google.android.gms.common.api.a_2.f apiClient : (Set<com.google.android.gms.common.api.a_2.f>) this.clientCallbacks.keySet()) {
                com.google.android.gms.common.internal.c_2.c_3 callback = (com.google.android.gms.common.internal.c_2.c_3) this.clientCallbacks.get(apiClient);
                if (apiClient.requiresGooglePlayServices() && googleApiAvailability.b(ApiClientManager.getContext(this.owner), apiClient) != 0) {
                    ApiClientManager.getClientState(manager).post(new ReportConnectionTask(this, manager, callback));
                } else {
                    apiClient.connect(callback);
                }
            }
        }

    }
    
}
