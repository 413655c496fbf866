package playservices;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import ru.norlavia.android.app.util.SysUtils;

/**
 * Checks of Google Play services on this device, through the served GoogleApiAvailability.
 */
public final class PlayServices {

    private PlayServices() {
    }

    /**
     * True when Play services are installed on the device, whether or not they are usable as they
     * are (an update may still be needed).
     */
    public static boolean isAvailable(Context context) {
        int status = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context);
        return status != ConnectionResult.SERVICE_MISSING && status != ConnectionResult.SERVICE_INVALID;
    }

    /**
     * True when Play services can be used now. Otherwise, when the user can fix the problem (update,
     * enable), the system dialog is shown and its result comes back to the activity under
     * requestCode; false either way.
     */
    public static boolean checkAvailability(Activity activity, int requestCode) {
        GoogleApiAvailability availability = GoogleApiAvailability.getInstance();
        int status = availability.isGooglePlayServicesAvailable(activity);
        if (status == ConnectionResult.SUCCESS) {
            return true;
        }
        if (availability.isUserResolvableError(status)) {
            try {
                Dialog dialog = availability.getErrorDialog(activity, status, requestCode);
                if (dialog != null) {
                    dialog.show();
                }
            } catch (RuntimeException e) {
                SysUtils.logError("PlayServices", "Unable to show Play services dialog", e);
            }
        }
        return false;
    }
}
