/*
 * Hands out one SearchHistory per user id, each backed by that user's own SharedPreferences file,
 * and caches it so repeated calls for the same user get the same object.
 */
package app.prefs;

import android.content.Context;
import android.util.SparseArray;

import app.auth.AuthSession;

public class SearchHistoryFactory {

    private final Context context;
    private final AuthSession authSession;
    /**
     * Keyed by user id; entries are never removed.
     */
    private final SparseArray<SearchHistory> cache = new SparseArray<>();

    public SearchHistoryFactory(Context context, AuthSession authSession) {
        this.context = context;
        this.authSession = authSession;
    }

    public SearchHistory getCurrent() {
        // Uses whatever user id the AuthSession reports at the time of the call.
        return getForUser(authSession.getUserId());
    }

    public SearchHistory getForUser(int userId) {
        SearchHistory history;
        // The lookup and the insert happen under one lock, so two threads asking for the same user
        // get the same instance.
        synchronized (cache) {
            history = cache.get(userId);
            if (history == null) {
                // Each user gets a separate file, so user 42 reads and writes "settings42".
                history = new SearchHistory(context.getSharedPreferences("settings" + userId, Context.MODE_PRIVATE));
                cache.put(userId, history);
            }
        }
        return history;
    }

}
