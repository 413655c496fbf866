/*
 * Groups manifest permissions into named sets and checks them at runtime. The storage and service
 * sets are fixed once at class load, based on the running SDK level. Every check catches
 * RuntimeException, logs it and then answers false.
 */
package ru.norlavia.android.app.util;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.Manifest.permission.ACCESS_NETWORK_STATE;
import static android.Manifest.permission.INTERNET;
import static android.Manifest.permission.POST_NOTIFICATIONS;
import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.Manifest.permission.VIBRATE;
import static android.Manifest.permission.WAKE_LOCK;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

/**
 *
 * Utility class helps to manage runtime permissions.
 *
 */
public abstract class PermissionUtils {
    public static final String TAG = "e";

    public static final String[] LOCATION_PERMISSIONS = new String[] {
            ACCESS_COARSE_LOCATION,
            ACCESS_FINE_LOCATION
    };

    public static final String[] NETWORK_PERMISSIONS = new String[] {
            ACCESS_NETWORK_STATE,
            INTERNET
    };

    public static final String[] STORAGE_PERMISSIONS;
    static {
        // Below Android 10 (Q) the two external storage permissions apply. From Q on the array is
        // empty, so checks against it hit the empty-array cases of the methods below.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            STORAGE_PERMISSIONS = new String[]{
                    READ_EXTERNAL_STORAGE,
                    WRITE_EXTERNAL_STORAGE
            };
        } else {
            STORAGE_PERMISSIONS = new String[]{};
        }
    }

    public static final String[] SERVICE_PERMISSIONS;
    static{
        // POST_NOTIFICATIONS is a runtime permission only from Android 13 (TIRAMISU), so it is
        // included only from that level.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            SERVICE_PERMISSIONS = new String[] {
                    WAKE_LOCK,
                    VIBRATE
            };
        } else {
            SERVICE_PERMISSIONS = new String[] {
                    WAKE_LOCK,
                    VIBRATE,
                    POST_NOTIFICATIONS
            };
        }
    }


    /**
     * Stops at the first granted permission. Example: coarse denied and fine granted gives true.
     * An empty array gives false.
     */
    public static boolean hasAnyPermission(Context context, String... permissions) {
        try {
            for (String permission : permissions) {
                int permissionResult = ContextCompat.checkSelfPermission(context, permission);
                if (permissionResult == PackageManager.PERMISSION_GRANTED) {
                    return true;
                }
            }
        } catch (RuntimeException e) {
            SysUtils.logError(TAG, "Unable to check permissions", e);
        }

        return false;
    }

    
    /**
     * Stops at the first denied permission. An empty array gives true, the opposite of
     * hasAnyPermission.
     */
    public static boolean hasAllPermissions(Context context, String... permissions) {
        try {
            for (String permission : permissions) {
                int permissionResult = ContextCompat.checkSelfPermission(context, permission);
                if (permissionResult != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
        } catch (RuntimeException e) {
            SysUtils.logError(TAG, "Unable to check permissions", e);
            return false;
        }
        return true;
    }

    /**
     * Returns true as soon as any one permission calls for a rationale. An empty array gives
     * false.
     */
    public static boolean shouldShowRationale(Activity activity, String... permissions) {
        try {
            for (String permission : permissions) {
                if (ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
                    return true;
                }
            }
        } catch (RuntimeException e) {
            SysUtils.logError(TAG, "Unable to check permission rationale", e);
        }

        return false;
    }
}
