package subscriptions;

import android.content.SharedPreferences;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import api.ApiService;

import java.io.IOException;

import ru.norlavia.android.app.App;
import ru.norlavia.android.app.model.exception.ConnectionException;
import ru.norlavia.android.app.model.exception.FatalException;
import ru.norlavia.android.app.model.exception.ModelException;

/**
 * Registers the device's advertising id with the site. An id that was registered less than
 * freshnessMs ago is not sent again; a new id is sent at once.
 */
public class AdvertisingIdRegistrar {

    public static final String KEY_ADVERTISING_ID = "advertising_id";
    public static final String KEY_ADVERTISING_ID_SENT_AT = "advertising_id_sent_at";

    public final App app;
    public final SharedPreferences preferences;
    public final ApiService api;
    public final long freshnessMs;

    public AdvertisingIdRegistrar(App app, SharedPreferences preferences, ApiService api, long freshnessMs) {
        this.app = app;
        this.preferences = preferences;
        this.api = api;
        this.freshnessMs = freshnessMs;
    }

    /**
     * Blocking, and not on the main thread: asks Play services for the advertising id, then the API.
     * Without Play services this fails with FatalException.
     */
    public synchronized void sendAdvertisingId() throws ModelException {
        String advertisingId;
        try {
            advertisingId = AdvertisingIdClient.getAdvertisingIdInfo(app).getId();
        } catch (IOException e) {
            throw new ConnectionException("Unable to get advertising id", e);
        } catch (GooglePlayServicesNotAvailableException | GooglePlayServicesRepairableException
                 | IllegalStateException e) {
            throw new FatalException("Unable to get advertising id", e);
        }
        if (advertisingId == null || advertisingId.isEmpty()) {
            return;
        }

        long now = System.currentTimeMillis();
        if (advertisingId.equals(preferences.getString(KEY_ADVERTISING_ID, null))
                && now - preferences.getLong(KEY_ADVERTISING_ID_SENT_AT, 0L) < freshnessMs) {
            return;
        }

        api.registerAdvertId(advertisingId);
        preferences.edit()
                .putString(KEY_ADVERTISING_ID, advertisingId)
                .putLong(KEY_ADVERTISING_ID_SENT_AT, now)
                .apply();
    }
}
