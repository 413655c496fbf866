package app.prefs;

import android.content.Context;
import android.util.SparseArray;

import app.auth.AuthSession;

/**
 * Caches one SearchHistory per key, each backed by its own prefs file named "settings" plus the
 * key. For example, key 7 uses "settings7".
 */
public class SearchHistoryFactory {

    private final Context context;
    private final AuthSession geoStore;
    private final SparseArray<SearchHistory> cache = new SparseArray<>();

    public SearchHistoryFactory(Context context, AuthSession geoStore) {
        this.context = context;
        this.geoStore = geoStore;
    }

    public SearchHistory getCurrent() {
        // The key used is the session's user id.
        return getForGeo(geoStore.getUserId());
    }

    public SearchHistory getForGeo(int city) {
        SearchHistory history;
        // Synchronized so that concurrent callers for the same key share one instance.
        synchronized (cache) {
            history = cache.get(city);
            if (history == null) {
                history = new SearchHistory(context.getSharedPreferences("settings" + city, Context.MODE_PRIVATE));
                cache.put(city, history);
            }
        }
        return history;
    }

}
