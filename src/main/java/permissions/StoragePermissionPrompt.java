/*
 * Asks for storage permissions with a rationale message and a denied message, but no granted
 * message, under its own class-wide request code.
 */
package permissions;

import android.app.Activity;
import android.view.View;

import ru.norlavia.android.app.R;

public class StoragePermissionPrompt extends PermissionPrompt {
    public static final int defaultRequestCode;

    public StoragePermissionPrompt(Activity activity, View view) {
        super(activity, view, ru.norlavia.android.app.util.PermissionUtils.STORAGE_PERMISSIONS, R.string.storage_permission_rationale_message, 0, R.string.storage_permission_denied_message, defaultRequestCode);
    }

    static {
        // Assigned once, when the class is initialised.
        defaultRequestCode = ru.norlavia.android.app.util.RequestCodes.next();
    }
}
