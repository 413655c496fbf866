/*
 * Drives LocationWorker through its two enqueue calls against planted last-known fixes and checks
 * the outcome in AppPrefs, in the fake server's request log and on a local broadcast. setUp gives
 * every test a fresh request log and the fine-location grant; fix() plants a fix per provider on
 * the shadow LocationManager, and suggestRequests() counts the city-suggestion calls. The tests
 * cover the city path, the location path with its permission case, and the age limits that decide
 * between a GPS and a network fix.
 */
package ru.norlavia.android.app.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.prefs.AppPrefs;
import geo.City;
import ru.norlavia.android.app.App;
import ru.norlavia.android.app.TestApp;

@RunWith(RobolectricTestRunner.class)
public class LocationWorkerTest {

    private App app;
    private AppPrefs prefs;

    @Before
    public void setUp() {
        app = (App) RuntimeEnvironment.getApplication();
        prefs = app.getComponent().getAppPrefs();
        // Empties the request log so suggestRequests() counts only this test's calls.
        TestApp.server.clearRequests();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    /** A last-known fix on the provider, taken ageMs ago, with the given accuracy in metres. */
    private void fix(String provider, double lat, double lon, long ageMs, float accuracy) {
        Location location = new Location(provider);
        location.setLatitude(lat);
        location.setLongitude(lon);
        location.setAccuracy(accuracy);
        // The fix time is now minus ageMs, so TimeUnit.DAYS.toMillis(6) gives a fix six days old.
        location.setTime(System.currentTimeMillis() - ageMs);
        // Fixes are set per provider, which lets a test hold a GPS and a network fix at once.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(provider, location);
    }

    private long suggestRequests() {
        return TestApp.server.requests().stream().filter(r -> r.path.startsWith("/api/1.0/suggest_city/")).count();
    }

    @Test
    public void defineCityAsksTheApiForTheFixAndKeepsAnExistingChoice() {
        fix(LocationManager.GPS_PROVIDER, 43.6, 39.7, TimeUnit.DAYS.toMillis(6), 20);
        // The checks follow the enqueue call with no looper idle, so the test expects the work to
        // be done by the time it returns.
        LocationWorker.enqueueCityDefine(app);
        assertEquals(1, suggestRequests());
        // The test expects geo 201 of type CITY from the suggestion, and the fix itself stored as
        // the location.
        assertEquals(201, prefs.getSelectedGeo());
        assertEquals(City.GeoType.CITY, prefs.getSelectedGeoType());
        assertEquals(43.6, prefs.getLocation().latitude, 0);

        // A city is chosen now: a new fix neither asks the API nor replaces it.
        fix(LocationManager.GPS_PROVIDER, 59.9, 30.3, TimeUnit.MINUTES.toMillis(1), 20);
        LocationWorker.enqueueCityDefine(app);
        assertEquals(1, suggestRequests());
        assertEquals(201, prefs.getSelectedGeo());
    }

    @Test
    public void defineLocationStoresARecentFixOrClearsItAndTellsOfTheChange() {
        AtomicInteger changes = new AtomicInteger();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                changes.incrementAndGet();
            }
        }, new IntentFilter("ru.norlavia.android.app.broadcast.LOCATION_CHANGED"));

        fix(LocationManager.NETWORK_PROVIDER, 47.2, 39.7, TimeUnit.MINUTES.toMillis(30), 100);
        LocationWorker.enqueueLocationDefine(app);
        // LocalBroadcastManager delivers on the main looper, so the count is read only after
        // idling it.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(47.2, prefs.getLocation().latitude, 0);
        assertEquals(39.7, prefs.getLocation().longitude, 0);
        assertEquals(1, changes.get());

        // Without the location permission there is no fix: the stored one is cleared.
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationWorker.enqueueLocationDefine(app);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(prefs.getLocation());
        assertEquals(2, changes.get());
        // No city was chosen in this test, and the selected geo reads -1 after the clear.
        assertEquals(-1, prefs.getSelectedGeo());
    }

    @Test
    public void aFixJustInsideEachLimitBeatsAMoreAccurateOneJustPastIt() {
        // DEFINE_LOCATION: one hour.
        fix(LocationManager.GPS_PROVIDER, 59.9, 30.3, TimeUnit.MINUTES.toMillis(61), 5);
        fix(LocationManager.NETWORK_PROVIDER, 61.8, 34.3, TimeUnit.MINUTES.toMillis(59), 500);
        LocationWorker.enqueueLocationDefine(app);
        assertEquals(61.8, prefs.getLocation().latitude, 0);

        // DEFINE_CITY: seven days.
        fix(LocationManager.GPS_PROVIDER, 59.9, 30.3, TimeUnit.DAYS.toMillis(7) + TimeUnit.MINUTES.toMillis(1), 5);
        // Same contest for a city: seven days plus a minute against seven days minus a minute, and
        // the network fix's place gives geo 103.
        fix(LocationManager.NETWORK_PROVIDER, 64.5, 40.5, TimeUnit.DAYS.toMillis(7) - TimeUnit.MINUTES.toMillis(1), 500);
        LocationWorker.enqueueCityDefine(app);
        assertEquals(103, prefs.getSelectedGeo());
    }
}
