/*
 * Requests a fixed set of runtime permissions for an activity and reports the outcome as snackbars
 * on a given view. request either shows a rationale snackbar first or calls doRequest directly;
 * the activity later passes the request code of its result to handleResult, which checks the
 * permissions again and runs the granted or denied callback. A message ID of 0 turns that snackbar
 * off. An empty permission array makes request and handleResult do nothing and makes
 * hasPermissions return true.
 */
package permissions;

import android.app.Activity;
import android.view.View;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import com.google.android.material.snackbar.Snackbar;

import ru.norlavia.android.app.R;
import ru.norlavia.android.app.util.PermissionUtils;
import ru.norlavia.android.app.util.SysUtils;

public abstract class PermissionPrompt implements PermissionHandler {
    public final Activity activity;
    public final View view;
    public final String[] permissions;
    public final int rationaleMessageId;
    public final int grantedMessageId;
    public final int deniedMessageId;
    public final int requestCode;
    /**
     * When true, holding any one listed permission counts as granted; otherwise all of them are
     * needed.
     */
    public boolean acceptAnyPermission;

    public PermissionPrompt(Activity activity, View view, String[] permissions, int rationaleMessageID, int grantedMessageID, int deniedMessageID, int requestCode) {
        this.acceptAnyPermission = false;
        this.activity = activity;
        this.view = view;
        this.permissions = permissions;
        this.rationaleMessageId = rationaleMessageID;
        this.grantedMessageId = grantedMessageID;
        this.deniedMessageId = deniedMessageID;
        this.requestCode = requestCode;
    }

    @Override
    public void request() {
        if (this.permissions.length != 0) {
            // The rationale snackbar is skipped when rationaleMessageId is 0, even if the system
            // suggests showing one.
            if (PermissionUtils.shouldShowRationale(this.activity, this.permissions) && this.rationaleMessageId != 0) {
                // It stays until dismissed, and tapping the action makes the request.
                Snackbar.make(this.view, this.rationaleMessageId, Snackbar.LENGTH_INDEFINITE).setAction(R.string.action_request_permission, v -> doRequest()).show();
            } else {
                doRequest();
            }
        }
    }

    @Override
    public boolean hasPermissions() {
        if (this.permissions.length == 0) {
            return true;
        }
        if (this.acceptAnyPermission) {
            return PermissionUtils.hasAnyPermission(this.activity, this.permissions);
        }
        return PermissionUtils.hasAllPermissions(this.activity, this.permissions);
    }

    @Override
    public void handleResult(int requestCode, Runnable onPermissionsGranted, Runnable onPermissionsDenied) {
        // Results for other request codes are ignored, so several prompts can share one activity
        // callback. Success is judged by checking the permissions again, not from the result
        // arrays.
        if (this.permissions.length != 0 && this.requestCode == requestCode) {
            if (hasPermissions()) {
                if (this.grantedMessageId != 0) {
                    Snackbar.make(this.view, this.grantedMessageId, Snackbar.LENGTH_LONG).show();
                }
                if (onPermissionsGranted != null) {
                    onPermissionsGranted.run();
                }
            } else {
                if (this.deniedMessageId != 0) {
                    Snackbar.make(this.view, this.deniedMessageId, Snackbar.LENGTH_LONG).show();
                }
                if (onPermissionsDenied != null) {
                    onPermissionsDenied.run();
                }
            }
        }
    }

    public final void doRequest() {
        // A RuntimeException from the request is logged and shown as a short toast instead of
        // propagating.
        try {
            ActivityCompat.requestPermissions(this.activity, this.permissions, this.requestCode);
        } catch (RuntimeException e) {
            SysUtils.logError(getClass().getSimpleName(), "Unable to request permissions", e);
            Toast.makeText(this.activity, "Не удалось запросить разрешения. Повторите позже.", Toast.LENGTH_SHORT).show();
        }
    }

    public void setAcceptAnyPermission(boolean acceptAnyPermission) {
        this.acceptAnyPermission = acceptAnyPermission;
    }
}
