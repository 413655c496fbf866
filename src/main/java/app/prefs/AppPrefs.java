/*
 * Stores app settings in SharedPreferences: the rate-app prompt state, first-start and start-count
 * counters, the selected geo entry and the last location. Changes to the geo selection and to the
 * location each send a local broadcast. The geo loader from createGeoLoader listens for the geo
 * broadcast through geoSelectedFilter. Every write uses apply, so the in-memory values change at
 * once while the disk write happens in the background.
 */
package app.prefs;

import android.app.Application;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.Date;

import loader.DataLoader;

import ru.norlavia.android.app.model.exception.ModelException;

import geo.City;
import geo.GeoNode;
import geo.GeoPoint;

public class AppPrefs {

    /**
     * Matches the action that setSelectedGeo broadcasts, so loaders made by createGeoLoader reload
     * on each selection.
     */
    private static final IntentFilter geoSelectedFilter = new IntentFilter("ru.norlavia.android.app.broadcast.GEO_SELECTED");

    private final Application application;
    private final SharedPreferences prefs;
    private final LocalBroadcastManager broadcaster;

    public AppPrefs(Application application, SharedPreferences prefs, LocalBroadcastManager broadcaster) {
        this.application = application;
        this.prefs = prefs;
        this.broadcaster = broadcaster;
    }

    /**
     * The date is stored as epoch milliseconds, and a null date throws NullPointerException before
     * anything is written.
     */
    public AppPrefs setRateAppResult(int rateAppResult, Date rateAppDate) {
        prefs.edit()
                .putInt("rate_app_result", rateAppResult)
                .putLong("rate_app_date", rateAppDate.getTime())
                .apply();

        return this;
    }

    public AppPrefs setRateAppWasShown(boolean rateAppWasShown) {
        prefs.edit().putBoolean("rate_app_was_shown", rateAppWasShown).apply();
        return this;
    }

    public boolean wasRateAppShown() {
        return prefs.getBoolean("rate_app_was_shown", false);
    }

    public boolean isFirstStart() {
        // Reads true until setFirstStart(false) has been stored.
        return prefs.getBoolean("first_start", true);
    }

    public AppPrefs setFirstStart(boolean firstStart) {
        prefs.edit().putBoolean("first_start", firstStart).apply();
        return this;
    }

    public int getStartCount() {
        return prefs.getInt("count_starts", 0);
    }

    public void incrementStartCount() {
        // Starts from 0 when nothing is stored, so the first call stores 1.
        int startCount = getStartCount();
        startCount++;
        prefs.edit().putInt("count_starts", startCount).apply();
    }

    public AppPrefs selectGeo(City city) {
        if (city != null) {
            setSelectedGeo(city.id, city.type);
        } else {
            // A null city stores -1, which setSelectedGeo turns into removing both keys.
            setSelectedGeo(-1, City.GeoType.ROOT);
        }
        return this;
    }

    public AppPrefs setSelectedGeo(int selectedGeo, City.GeoType geoType) {
        SharedPreferences.Editor editor = prefs.edit();
        // A negative id clears the selection. A non-negative id with a null geoType throws on
        // name() before anything is written.
        if (selectedGeo >= 0) {
            editor.putInt("selected_geo", selectedGeo).putString("selected_geo_type", geoType.name());
        } else {
            editor.remove("selected_geo").remove("selected_geo_type");
        }
        editor.apply();

        // The broadcast goes out for both set and clear, after apply, so receivers that read the
        // prefs already see the new values.
        broadcaster.sendBroadcast(new Intent("ru.norlavia.android.app.broadcast.GEO_SELECTED"));
        return this;
    }

    public int getSelectedGeo() {
        return prefs.getInt("selected_geo", -1);
    }

    public City.GeoType getSelectedGeoType() {
        // When the key is absent it falls back to ROOT; a stored name with no matching constant
        // makes valueOf throw IllegalArgumentException.
        return City.GeoType.valueOf(prefs.getString("selected_geo_type", City.GeoType.ROOT.name()));
    }

    public DataLoader createGeoLoader() {
        DataLoader loader = new DataLoader(application, true) {
            @Override
            public GeoNode load() throws ModelException {
                int selectedGeo = getSelectedGeo();
                City.GeoType selectedGeoType = getSelectedGeoType();
                // An id of -1 means nothing is selected, and the loader returns null.
                if(selectedGeo == -1 || selectedGeoType == null) {
                    return null;
                } else {
                    return app.getComponent().getCityResolver().getGeo(selectedGeoType, selectedGeo);
                }
            }
        };
        // The loader re-runs load whenever the broadcaster delivers an intent that matches
        // geoSelectedFilter.
        loader.reloadOn(broadcaster, geoSelectedFilter);
        return loader;
    }

    public GeoPoint getLocation() {
        // A location is returned only if both keys exist; otherwise the result is null.
        if (prefs.contains("location_latitude") && prefs.contains("location_longitude")) {
            // Each coordinate is stored as the raw long bits of its double, since
            // SharedPreferences has no double type, so it reads back exactly.
            double latitude = Double.longBitsToDouble(prefs.getLong("location_latitude", 0));
            double longitude = Double.longBitsToDouble(prefs.getLong("location_longitude", 0));

            return new GeoPoint(latitude, longitude);
        }

        return null;
    }

    public AppPrefs setLocation(GeoPoint geoPoint) {
        if (geoPoint != null) {
            prefs.edit()
                    .putLong("location_latitude", Double.doubleToRawLongBits(geoPoint.latitude))
                    .putLong("location_longitude", Double.doubleToRawLongBits(geoPoint.longitude))
                    .apply();
        } else {
            prefs.edit()
                    .remove("location_latitude")
                    .remove("location_longitude")
                    .apply();
        }

        // LOCATION_CHANGED is sent on every call, including when the location is cleared.
        broadcaster.sendBroadcast(new Intent("ru.norlavia.android.app.broadcast.LOCATION_CHANGED"));
        return this;
    }

}
