package counters;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import api.ApiService;

import app.account.AccountRepository;

import cache.ValueCache;

import data.DataResult;

import loader.DataLoader;

import org.json.JSONException;

import ru.norlavia.android.app.App;
import ru.norlavia.android.app.model.exception.FatalException;
import ru.norlavia.android.app.model.exception.ModelException;
import ru.norlavia.android.app.model.exception.UnauthorizedException;

/**
 * Unread counters from /api/1.0/get/unreadnotifications, kept in a memory tier and a file tier; the
 * file tier is used when the API can't be reached.
 */
public class NotificationCounterSource implements CounterSource {

    public static final String[] counterKeys = {
            "unreadDialogs",
            "unreadNotifications"
    };

    public final ApiService api;
    public final App app;
    public final LocalBroadcastManager broadcastManager;
    public final ValueCache cache;
    public final ValueCache store;
    public final Object lock = new Object();

    public NotificationCounterSource(ApiService api, App app, LocalBroadcastManager broadcastManager,
                                     ValueCache cache, ValueCache store) {
        this.api = api;
        this.app = app;
        this.broadcastManager = broadcastManager;
        this.cache = cache;
        this.store = store;
    }

    public final DataResult loadCounts() throws ModelException {
        try {
            return AccountRepository.parseCounts(api.fetchUnreadNotifications(), counterKeys);
        } catch (JSONException e) {
            throw new FatalException("Unable to parse counts", e);
        }
    }

    @Override
    public DataResult getCounts() throws ModelException {
        synchronized (lock) {
            DataResult counts = (DataResult) cache.get();
            if (counts != null) {
                return counts;
            }
            try {
                counts = loadCounts();
            } catch (UnauthorizedException e) {
                throw e;
            } catch (ModelException e) {
                DataResult stored = (DataResult) store.get();
                if (stored != null) {
                    return stored;
                }
                throw e;
            }
            cache.put(counts);
            store.put(counts);
            return counts;
        }
    }

    /**
     * Unlike the account loaders, a signed-out user gets UnauthorizedException here, so the caller
     * can ask to sign in. Reloads on sign-in and sign-out.
     */
    @Override
    public DataLoader createLoader() {
        DataLoader loader = new DataLoader(app, false) {
            @Override
            public DataResult load() throws ModelException {
                return getCounts();
            }
        };
        loader.reloadOn(broadcastManager, AccountRepository.authFilter);
        return loader;
    }
}
