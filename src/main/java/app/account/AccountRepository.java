/*
 * Serves account data from ApiService. For user info and for section, status and deal counts, a
 * load method fetches JSON and parses it, and a getter wraps that load method in a CachedLoader.
 * Each kind keeps its own lock, cache and store. A JSONException from parsing is rethrown as
 * FatalException. getUserInfo skips the loaders: it reads userInfoCache itself and, on a miss,
 * writes both cache and store. Only the user-info loader is also tied to the login and logout
 * broadcasts.
 */
package app.account;

import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import api.ApiService;

import cache.ValueCache;

import data.CachedLoader;
import data.DataResult;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import loader.DataLoader;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.prefs.User;

import ru.norlavia.android.app.App;
import ru.norlavia.android.app.model.exception.FatalException;
import ru.norlavia.android.app.model.exception.ModelException;
import ru.norlavia.android.app.model.exception.UnauthorizedException;

public class AccountRepository implements AccountProvider {

    /**
     * Keys that loadSectionCounts reads from the favorites count response, one DataResult entry
     * each.
     */
    public static final String[] sectionKeys = {
            "bookmarks",
            "searches",
            "buyings",
            "bids"
    };
    /**
     * Keys that loadStatusCounts reads from the bulletins count response; a key absent from the
     * response still gets an entry, set to 0.
     */
    public static final String[] statusKeys = {
            "actual",
            "resume",
            "job_response",
            "draft",
            "non_active",
            "sold",
            "archived",
            "all"
    };
    /**
     * Keys that loadDealCounts reads from the deals count response, giving fourteen entries per
     * result.
     */
    public static final String[] dealStatusKeys = {
            "all",
            "created",
            "paid",
            "sent",
            "not_sent",
            "progress",
            "failed",
            "dealCreated",
            "dealPaid",
            "dealInProgress",
            "dealGoodSent",
            "dealCreatedBySeller",
            "dealRefundRequest",
            "dealFailed"
    };
    /**
     * Holds the two auth actions that getUserInfoSource passes to reloadOn. The static block below
     * fills it once, and every instance shares it.
     */
    public static final IntentFilter authFilter = new IntentFilter();

    static {
        authFilter.addAction("ru.norlavia.android.app.broadcast.AUTH_LOGGED_IN");
        authFilter.addAction("ru.norlavia.android.app.broadcast.AUTH_LOGGED_OUT");
    }

    public final ApiService api;
    public final App app;
    public final LocalBroadcastManager broadcastManager;
    /**
     * Each data kind has a lock, a cache and a store, and they are handed together to that kind's
     * CachedLoader. The locks are created per instance in the constructor.
     */
    public final Object userInfoLock;
    public final ValueCache userInfoCache;
    public final ValueCache userInfoStore;
    public final Object sectionCountsLock;
    public final ValueCache sectionCountsCache;
    public final ValueCache sectionCountsStore;
    public final Object statusCountsLock;
    public final ValueCache statusCountsCache;
    public final ValueCache statusCountsStore;
    public final Object dealCountsLock;
    public final ValueCache dealCountsCache;
    public final ValueCache dealCountsStore;

    public AccountRepository(
            ApiService api,
            App app,
            LocalBroadcastManager broadcastManager,
            ValueCache userInfoCache,
            ValueCache userInfoStore,
            ValueCache sectionCountsCache,
            ValueCache sectionCountsStore,
            ValueCache statusCountsCache,
            ValueCache statusCountsStore,
            ValueCache dealCountsCache,
            ValueCache dealCountsStore
    ) {
        this.userInfoLock = new Object();
        this.sectionCountsLock = new Object();
        this.statusCountsLock = new Object();
        this.dealCountsLock = new Object();
        this.api = api;
        this.app = app;
        this.broadcastManager = broadcastManager;
        this.userInfoCache = userInfoCache;
        this.userInfoStore = userInfoStore;
        this.sectionCountsCache = sectionCountsCache;
        this.sectionCountsStore = sectionCountsStore;
        this.statusCountsCache = statusCountsCache;
        this.statusCountsStore = statusCountsStore;
        this.dealCountsCache = dealCountsCache;
        this.dealCountsStore = dealCountsStore;
    }

    /**
     * Builds one entry per key with optInt, so a missing or unparsable value becomes 0, and JSON
     * keys not in keys are dropped. Example: {"actual":3,"extra":9} with statusKeys gives actual=3
     * and the other seven keys set to 0, with no entry for extra.
     */
    public static DataResult parseCounts(final JSONObject json, final String[] keys) throws JSONException {
        DataResult data = new DataResult(keys.length);

        for (final String key : keys) {
            data.put(
                    key,
                    json.optInt(key, 0)
            );
        }

        return data;
    }

    /**
     * Returns false when attributes is null or lacks a true paymentsAccepted.
     */
    public static boolean parsePaymentsAccepted(JSONObject object) {
        return object != null && object.optBoolean("paymentsAccepted", false);
    }

    /**
     * A null array gives an empty list. Otherwise each element is read with getString into a new
     * list, which is returned unmodifiable.
     */
    public static List toStringList(JSONArray array) throws JSONException {
        if (array == null) {
            return Collections.emptyList();
        } else {
            List result = new ArrayList(array.length());

            for (int i = 0; i < array.length(); ++i) {
                result.add(array.getString(i));
            }

            return Collections.unmodifiableList(result);
        }
    }

    /**
     * Checks the success flag before reading data: an absent or false flag makes it throw. Only a
     * message exactly equal to "authentication error" becomes UnauthorizedException; any other
     * message, or none, gives FatalException carrying that text.
     */
    public static User parseUserInfo(final JSONObject json) throws JSONException, FatalException, UnauthorizedException {
        boolean success = json.optBoolean("success", false);

        if (!success) {
            String message = json.optString("message");
            if ("authentication error".equals(message)) {
                throw new UnauthorizedException("Authentication error", null);
            }

            throw new FatalException("Failed to get user info: " + message, null);
        }

        // data, userId and login are required and throw JSONException if absent; the other fields
        // fall back to 0, 0.0, false or an empty list.
        final JSONObject data = json.getJSONObject("data");

        return new User(
                data.getInt("userId"),
                data.getString("login"),
                data.optInt("cityId"),
                data.optInt("regionId"),
                data.optInt("rating"),
                data.optInt("balance"),
                data.optDouble("positiveVotesShare", 0.0),
                parsePaymentsAccepted(data.optJSONObject("attributes")),
                toStringList(data.optJSONArray("emails")),
                toStringList(data.optJSONArray("phones")),
                data.optInt("bulletinCount"),
                data.optDouble("completion", 0.0),
                data.optInt("messageCount")
        );
    }

    @Override
    public User getUserInfo() throws ModelException {
        // Locks on userInfoCache, so concurrent callers of this method do not load at the same
        // time. A loaded User is written to both cache and store before it is returned.
        synchronized (userInfoCache) {
            User info = (User) userInfoCache.get();
            if (info == null) {
                info = loadUserInfo();
                userInfoCache.put(info);
                userInfoStore.put(info);
            }

            return info;
        }
    }

    @Override
    public DataLoader getSectionCounts() {
        // Each call builds a new loader, but every one gets the same cache, store and lock fields
        // and so shares the cached counts.
        return new CachedLoader(app, sectionCountsCache, sectionCountsStore, sectionCountsLock) {
            @Override
            public DataResult getDefaultValue() {
                return DataResult.EMPTY;
            }

            @Override
            public DataResult load() throws ModelException {
                return loadSectionCounts();
            }
        };
    }

    @Override
    public DataLoader getUserInfoSource() {
        DataLoader source = new CachedLoader(app, userInfoCache, userInfoStore, userInfoLock) {
            @Override
            public User getDefaultValue() {
                return null;
            }

            @Override
            public User load() throws ModelException {
                return loadUserInfo();
            }
        };
        // Ties the loader, through reloadOn and broadcastManager, to the login and logout actions
        // in authFilter.
        source.reloadOn(broadcastManager, authFilter);

        return source;
    }

    @Override
    public DataLoader getStatusCounts() {
        return new CachedLoader(app, statusCountsCache, statusCountsStore, statusCountsLock) {
            @Override
            public DataResult getDefaultValue() {
                return DataResult.EMPTY;
            }

            @Override
            public DataResult load() throws ModelException {
                return loadStatusCounts();
            }
        };
    }

    @Override
    public DataLoader getDealCounts() {
        return new CachedLoader(app, dealCountsCache, dealCountsStore, dealCountsLock) {
            @Override
            public DataResult getDefaultValue() {
                return DataResult.EMPTY;
            }

            @Override
            public DataResult load() throws ModelException {
                return loadDealCounts();
            }
        };
    }

    /**
     * Rethrows any JSONException from parsing as FatalException with a fixed message and the
     * original as cause; loadDealCounts does the same.
     */
    public final DataResult loadStatusCounts() throws ModelException {
        try {
            return parseCounts(api.fetchBulletinsCount(), statusKeys);
        } catch (JSONException e) {
            throw new FatalException("Unable to parse counts", e);
        }
    }

    public final DataResult loadDealCounts() throws ModelException {
        try {
            return parseCounts(api.fetchDealsCount(), dealStatusKeys);
        } catch (JSONException e) {
            throw new FatalException("Unable to parse counts", e);
        }
    }

    /**
     * Works like the other count loaders, but builds the FatalException from the JSONException
     * alone.
     */
    public final DataResult loadSectionCounts() throws ModelException {
        try {
            return parseCounts(api.fetchFavoritesCount(), sectionKeys);
        } catch (JSONException e) {
            throw new FatalException(e);
        }
    }

    /**
     * Only JSONException is wrapped; the FatalException or UnauthorizedException thrown by
     * parseUserInfo passes through unchanged.
     */
    public final User loadUserInfo() throws ModelException {
        try {
            return parseUserInfo(api.fetchUserInfo());
        } catch (JSONException e) {
            throw new FatalException(e);
        }
    }
}
