/*
 * Asks for the permissions in PermissionUtils.NETWORK_PERMISSIONS with the camera rationale
 * message, and shows no granted or denied message because both IDs are 0.
 */
package permissions;

import android.app.Activity;
import android.view.View;

import ru.norlavia.android.app.R;
import ru.norlavia.android.app.util.PermissionUtils;

public class CameraPermissionPrompt extends PermissionPrompt {
    public static final int defaultRequestCode;

    public CameraPermissionPrompt(Activity activity, View view) {
        super(activity, view, PermissionUtils.NETWORK_PERMISSIONS, R.string.request_camera_permission_message, 0, 0, defaultRequestCode);
    }

    static {
        // Taken once, when the class is initialised, so every instance shares one request code.
        defaultRequestCode = ru.norlavia.android.app.util.RequestCodes.next();
    }
}
