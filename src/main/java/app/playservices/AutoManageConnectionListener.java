/*
 * Connection-failure listener that sends a failed ConnectionResult, along with its client id, to
 * AutoManageHelper.resolveFailure for resolution.
 */
package app.playservices;

import android.util.Log;

import com.google.android.gms.common.ConnectionResult;

public final class AutoManageConnectionListener implements com.google.android.gms.common.api.c_2.c_3 {
    
    private final AutoManageHelper helper;
    private final int clientId;
    private final com.google.android.gms.common.api.c_2 client;
    private final com.google.android.gms.common.api.c_2.c_3 callback;

    public AutoManageConnectionListener(AutoManageHelper helper, int clientId, com.google.android.gms.common.api.c_2 client, com.google.android.gms.common.api.c_2.c_3 callback) {
        this.helper = helper;
        this.clientId = clientId;
        this.client = client;
        this.callback = callback;
    }

    @Override
    public final void onConnectionFailed(ConnectionResult result) {
        Log.d("AutoManageHelper", "beginFailureResolution for " + result);
        // clientId goes along with the result so the helper can tell which of its managed clients
        // failed.
        this.helper.resolveFailure(result, this.clientId);
    }

}
