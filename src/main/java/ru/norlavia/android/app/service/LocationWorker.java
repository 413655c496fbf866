/*
 * Handles three location actions taken from the work input: guessing a city from a recent fix,
 * refreshing the stored location, and selecting a city or region by id. The enqueue helpers write
 * the action name and, for SET_CITY, a CITY_ID; process dispatches on the name and writes its
 * results into AppPrefs. A selected geo of -1 is read as meaning that nothing has been chosen yet,
 * and automatic city detection runs only in that state. A null or unknown action throws
 * IllegalArgumentException.
 */
package ru.norlavia.android.app.service;

import geo.City;
import geo.CityResolver;
import geo.GeoNode;
import geo.GeoPoint;

import app.prefs.AppPrefs;

import android.content.Context;
import android.location.Location;

import androidx.annotation.NonNull;
import androidx.work.Data;
import androidx.work.WorkerParameters;

import java.util.concurrent.TimeUnit;

import ru.norlavia.android.app.model.exception.ModelException;
import ru.norlavia.android.app.ui.common.service.BaseWorker;
import ru.norlavia.android.app.util.LocationUtils;
import ru.norlavia.android.app.util.SysUtils;

/**
 * Defines and stores the user's location and selected city in the background.
 */
public class LocationWorker extends BaseWorker {

    public static final String TAG = "LocationWorker";
    public static final Class<LocationWorker> workerClass = LocationWorker.class;

    /**
     * Does nothing when a city is already selected at the time the work runs.
     */
    public static void enqueueCityDefine(Context context) {
        enqueueWork(context, workerClass,
                actionBuilder("DEFINE_CITY")
                        .build());
    }

    public static void enqueueLocationDefine(Context context) {
        enqueueWork(context, workerClass,
                actionBuilder("DEFINE_LOCATION")
                        .build());
    }

    /**
     * The id is checked only when the work runs; an id that matches nothing is ignored there.
     */
    public static void enqueueSetCity(Context context, int cityId) {
        enqueueWork(context, workerClass,
                actionBuilder("SET_CITY")
                        .putInt("CITY_ID", cityId)
                        .build());
    }

    /**
     * Both the selection checks and the stored location go through this preferences object.
     */
    public final AppPrefs appPrefs;
    public final CityResolver cityResolver;

    public LocationWorker(
            @NonNull Context appContext, @NonNull WorkerParameters params
    ) {
        super(appContext, params);
        this.appPrefs = component.getAppPrefs();
        this.cityResolver = component.getCityResolver();
    }

    @Override
    public Data process(Data input) throws ModelException {
        final String action = getAction(input);
        if (action != null) {
            switch (action) {
                case "DEFINE_CITY": {
                    // Runs only while no geo is selected, so a city that is already chosen is
                    // never overwritten on this path.
                    if (appPrefs.getSelectedGeo() == -1) {
                        // Prefers a fix from the last 7 days, else takes the newest older one;
                        // none found leaves everything unchanged.
                        final Location location = LocationUtils.findRecentLocation(app,
                                System.currentTimeMillis() - TimeUnit.DAYS.toMillis(7));
                        if (location != null) {
                            // Stores the location first and may then select a city; see
                            // defineCityFromLocation.
                            defineCityFromLocation(new GeoPoint(location));
                        }
                    }
                    return null;
                }
                // Unlike DEFINE_CITY, this case never touches the city selection.
                case "DEFINE_LOCATION": {
                    // Prefers a fix from the last hour, else takes the newest older one; with
                    // none, the stored location is cleared to null.
                    Location location = LocationUtils.findRecentLocation(app,
                            System.currentTimeMillis() - TimeUnit.HOURS.toMillis(1));
                    if (location != null) {
                        appPrefs.setLocation(new GeoPoint(location));
                    } else {
                        appPrefs.setLocation(null);
                    }
                    return null;
                }
                case "SET_CITY": {
                    // A missing CITY_ID gives -1, which is then looked up like any other id.
                    final int cityId = input.getInt("CITY_ID", -1);
                    // Tries a city first and falls back to a region with the same id; for example,
                    // id 42 that matches no city but does match a region selects that region.
                    GeoNode<City> result = cityResolver.findById(City.GeoType.CITY, cityId);
                    if (result == null) {
                        result = cityResolver.findById(City.GeoType.REGION, cityId);
                    }
                    // An id that matches neither a city nor a region leaves the selection
                    // unchanged.
                    if (result != null) {
                        appPrefs.selectGeo(result.value);
                    }
                    return null;
                }
                default:
                    break;
            }
        }
        // Reached only for a null or unrecognized action; each handled case returns earlier.
        throw new IllegalArgumentException("Unknown action " + action);
    }

    /**
     * Always saves the location, then resolves a city only when none is selected yet.
     */
    public final void defineCityFromLocation(GeoPoint location) {
        // сохраняем геолокацию пользователя
        appPrefs.setLocation(location);

        // если город ещё не выбран, определяем его по координатам
        if (appPrefs.getSelectedGeo() == -1) {
            try {
                final City city = cityResolver.findByLocation(location.latitude, location.longitude);
                // The selection is checked again after the lookup, so a choice made while the
                // lookup ran is kept.
                if (city != null && appPrefs.getSelectedGeo() == -1) {
                    appPrefs.selectGeo(city);
                }
            } catch (RuntimeException | ModelException e) {
                // The lookup failure is logged and swallowed, and the location saved above stays
                // stored.
                SysUtils.logError(TAG, "Не удалось определить город", e);
            }
        }
    }

}
