package geo;

import android.location.Location;

/**
 * Coordinates in degrees.
 */
public class GeoPoint {

    public final double latitude;
    public final double longitude;

    public GeoPoint(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public GeoPoint(Location location) {
        this(location.getLatitude(), location.getLongitude());
    }

    @Override
    public String toString() {
        return latitude + "," + longitude;
    }
}
