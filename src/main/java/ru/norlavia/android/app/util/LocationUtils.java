/*
 * Picks one recent last-known location from all providers the LocationManager lists, but only when
 * at least one location permission is granted. Fixes newer than freshThreshold compete on
 * accuracy. Older fixes are kept only while no fresh fix has been chosen, and among them the
 * newest wins. A winner at exactly 0,0 is discarded, so the result is null.
 */
package ru.norlavia.android.app.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import java.util.List;
import java.util.Objects;

public abstract class LocationUtils {
    @SuppressLint("MissingPermission")
    public static Location findRecentLocation(Context context, long freshThreshold) {
        if (PermissionUtils.hasAnyPermission(context, PermissionUtils.LOCATION_PERMISSIONS)) {
            LocationManager locationManager = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
            Objects.requireNonNull(locationManager);
            List<String> providers = locationManager.getAllProviders();

            if (!SysUtils.isEmptyCollection(providers)) {
                Location targetLocation = null;
                float targetAccuracy = Float.MAX_VALUE;
                long targetTime = Long.MIN_VALUE;
                for (String name : providers) {
                    Location location;
                    try {
                        // A provider that throws is logged and treated as having no fix, so one
                        // failing provider does not stop the scan of the rest.
                        location = locationManager.getLastKnownLocation(name);
                    } catch (RuntimeException ex) {
                        SysUtils.logError(LocationUtils.class.getSimpleName(), "Unable to get location", ex);
                        // try next provider
                        location = null;
                    }
                    if (location != null) {
                        float accuracy = location.getAccuracy();
                        long time = location.getTime();
                        // targetAccuracy leaves Float.MAX_VALUE only when a fresh fix is taken,
                        // which stops the stale branch from replacing it afterwards. Example with
                        // threshold 200: a stale fix at 100 is taken first, a fresh fix at 500
                        // then replaces it, and a later stale fix at 150 is ignored. A time
                        // exactly equal to freshThreshold matches neither branch.
                        if (time > freshThreshold && accuracy < targetAccuracy) {
                            targetLocation = location;
                            targetAccuracy = accuracy;
                            targetTime = time;
                        } else if (time < freshThreshold && targetAccuracy == Float.MAX_VALUE && time > targetTime) {
                            targetLocation = location;
                            targetTime = time;
                        }
                    }
                }
                if (targetLocation != null && (targetLocation.getLatitude() != 0 || targetLocation.getLongitude() != 0)) {
                    return targetLocation;
                }
            }
        }

        return null;
    }
}
