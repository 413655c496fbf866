/*
 * Declares the API calls the app makes: app config, personal counters, unread notifications, user
 * info, regions, search suggestions, city lookup by coordinates, list fetches, advert id
 * registration and action tracking. Every call either returns JSON, where a result is declared, or
 * throws ModelException.
 */
package api;

import androidx.annotation.NonNull;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.norlavia.android.app.model.exception.ModelException;

public interface ApiService {

    @NonNull
    JSONObject fetchAppConfig() throws ModelException;

    @NonNull
    JSONObject fetchUnreadNotifications() throws ModelException;

    @NonNull
    JSONObject fetchDealsCount() throws ModelException;

    void trackAction(@NonNull String action, @NonNull String target, @NonNull String referer, long loadingTime) throws ModelException;

    /**
     * ApiClient URL-encodes only query and appends it directly to urlPrefix.
     */
    @NonNull
    JSONArray fetchList(@NonNull String urlPrefix, @NonNull String query) throws ModelException;

    @NonNull
    JSONObject fetchRegions() throws ModelException;

    @NonNull
    JSONObject registerAdvertId(@NonNull String uuid) throws ModelException;

    @NonNull
    JSONObject fetchFavoritesCount() throws ModelException;

    @NonNull
    JSONObject fetchUserInfo() throws ModelException;

    @NonNull
    JSONArray fetchSearchSuggest(@NonNull String query) throws ModelException;

    @NonNull
    JSONObject fetchCityByLocation(double latitude, double longitude) throws ModelException;

    @NonNull
    JSONObject fetchBulletinsCount() throws ModelException;

}
