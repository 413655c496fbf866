/*
 * Prompts for PermissionUtils.SERVICE_PERMISSIONS and, once they are granted, starts push setup
 * through PushNotificationsWorker.enqueueInitialize. A denial shows the denied message, while a
 * grant shows no snackbar.
 */
package permissions;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import ru.norlavia.android.app.R;
import ru.norlavia.android.app.service.PushNotificationsWorker;
import ru.norlavia.android.app.util.PermissionUtils;

public class PushPermissionPrompt extends PermissionPrompt {
    public static final int defaultRequestCode;

    public PushPermissionPrompt(Activity activity, View view) {
        super(activity, view, PermissionUtils.SERVICE_PERMISSIONS, R.string.request_push_permission_message, 0, R.string.push_permission_denied_message, defaultRequestCode);
    }

    public void handleGrantedPush(int requestCode, Context context) {
        // On denial no callback runs; only the denied snackbar appears.
        handleResult(requestCode, () -> PushNotificationsWorker.enqueueInitialize(context), null);
    }

    public void enablePush(Context context) {
        // If the permissions are already held, the worker is queued at once; otherwise request
        // runs, and queuing is left to handleGrantedPush.
        if (hasPermissions()) {
            PushNotificationsWorker.enqueueInitialize(context);
        } else {
            request();
        }
    }

    static {
        defaultRequestCode = ru.norlavia.android.app.util.RequestCodes.next();
    }
}
