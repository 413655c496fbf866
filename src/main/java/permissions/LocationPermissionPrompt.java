/*
 * Asks for location permissions with a rationale message and shows no granted or denied message.
 */
package permissions;

import android.app.Activity;
import android.view.View;

import ru.norlavia.android.app.R;

public class LocationPermissionPrompt extends PermissionPrompt {
    public static final int defaultRequestCode;

    public LocationPermissionPrompt(Activity activity, View view) {
        super(activity, view, ru.norlavia.android.app.util.PermissionUtils.LOCATION_PERMISSIONS, R.string.request_location_permission_message, 0, 0, defaultRequestCode);
        // Holding at least one of the listed permissions counts as granted, rather than needing
        // all of them.
        setAcceptAnyPermission(true);
    }

    static {
        defaultRequestCode = ru.norlavia.android.app.util.RequestCodes.next();
    }
}
