/*
 * Sends requests to the web API and turns their results into JSON or ModelException subtypes.
 * Endpoint methods build a URL, some check login first, then call getJson, postJson, parseArray or
 * request; request hands off to executeRequest. executeRequest adds session params from
 * buildParams, sends a GET or POST through RequestExecutor, and saves ring cookies from the
 * response headers. parseObject and parseArray turn bodies into JSON and HTML pages into
 * ConnectionException, and mapException turns HTTP status failures into typed exceptions. The
 * sessionRefreshing flag, set by setRefreshing, makes guest requests run one at a time and makes
 * the next one pause once.
 */
package api;

import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.auth.AuthSession;
import cookies.SessionCookieStore;
import http.RequestExecutor;
import app.log.Logger;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.norlavia.android.app.model.exception.ConflictException;
import ru.norlavia.android.app.model.exception.ConnectionException;
import ru.norlavia.android.app.model.exception.FatalException;
import ru.norlavia.android.app.model.exception.ForbiddenException;
import ru.norlavia.android.app.model.exception.ModelException;
import ru.norlavia.android.app.model.exception.NotAllowedException;
import ru.norlavia.android.app.model.exception.NotFoundException;
import ru.norlavia.android.app.model.exception.TemporaryUnavailableException;
import ru.norlavia.android.app.model.exception.UnauthorizedException;
import ru.norlavia.android.app.network.http.UnexpectedResponseStatusException;
import ru.norlavia.android.app.util.StringUtils;
import ru.norlavia.android.app.util.SysUtils;

/**
 * Client for the web API.
 */
public class ApiClient implements ApiService {

    /**
     * Log tag passed to Logger when storing a cookie fails.
     */
    public static final String TAG = "a";

    public final AuthSession authSession;
    public final RequestExecutor requestExecutor;
    public final int appId;
    /**
     * Shared flag that is read here but never written; its current value goes into every
     * ConnectionException this class creates.
     */
    public final AtomicBoolean routeAvailable;
    public final SessionCookieStore cookieStore;

    /**
     * Set through setRefreshing and also used as the monitor in request, so guest requests are
     * serialized while non-guest requests never take this lock.
     */
    public final AtomicBoolean sessionRefreshing = new AtomicBoolean(false);

    public ApiClient(@NonNull AuthSession authSession,
                     @NonNull RequestExecutor requestExecutor,
                     int appId,
                     AtomicBoolean routeAvailable,
                     SessionCookieStore cookieStore) {
        this.authSession = authSession;
        this.requestExecutor = requestExecutor;
        this.appId = appId;
        this.routeAvailable = routeAvailable;
        this.cookieStore = cookieStore;
    }

    @NonNull
    @Override
    public JSONObject fetchAppConfig() throws ModelException {
        return getJson("https://www.classifieds.example/api/1.0/mobile-app-config");
    }

    @NonNull
    @Override
    public JSONObject fetchUnreadNotifications() throws ModelException {
        // checkLoggedIn throws UnauthorizedException before any network call, so an unauthorized
        // session never reaches this endpoint.
        checkLoggedIn();
        return getJson("https://www.classifieds.example/api/1.0/get/unreadnotifications");
    }

    @NonNull
    @Override
    public JSONObject fetchDealsCount() throws ModelException {
        checkLoggedIn();
        return getJson("https://www.classifieds.example/api/1.0/personal/deals/count");
    }

    @Override
    public void trackAction(@NonNull String action, @NonNull String target, @Nullable String referer, long loadingTime) throws ModelException {
        // action and target are URL-encoded, and loadingTime goes in as a plain decimal, e.g. 250
        // gives _=250.
        String url = StringUtils.format("https://www.classifieds.example/dummy.txt?action=%s&keyName=%s&_=%d", StringUtils.urlEncode(action), StringUtils.urlEncode(target), loadingTime);
        Map<String, String> additionalHeaders = new HashMap<>();
        // Referer is added only for a non-empty referer; otherwise no extra header is sent.
        if (!StringUtils.isEmpty(referer)) {
            additionalHeaders.put("Referer", referer);
        }
        // Null params make this a GET; the returned body is discarded, so only failures reach the
        // caller.
        request(url, null, additionalHeaders);
    }

    @NonNull
    @Override
    public JSONArray fetchList(@NonNull String urlPrefix, @NonNull String query) throws ModelException {
        // Only query is URL-encoded. urlPrefix is used as it is.
        String url = urlPrefix + StringUtils.urlEncode(query);
        // The body must parse as a JSON array; an object or an HTML reply fails in parseArray.
        return parseArray(requestUrl(url));
    }

    @NonNull
    @Override
    public JSONObject fetchRegions() throws ModelException {
        return getJson("https://www.classifieds.example/api/regions");
    }

    @NonNull
    @Override
    public JSONObject registerAdvertId(@NonNull String uuid) throws ModelException {
        try {
            JSONObject content = new JSONObject();
            content.put("advertId", uuid);
            content.put("bundleId", "ClassifiedsAndroidApp");
            content.put("platform", "Android");

            Map<String, String> params = new HashMap<>();
            // The JSON content is passed to the POST as the two params _type and _data, and the
            // uuid is repeated in the query string.
            params.put("_type", "application/json; charset=utf-8");
            params.put("_data", content.toString());

            JSONObject response = postJson(params, StringUtils.format("https://www.classifieds.example/api/v1.0/register-mobile-app-advert-id?id=%s", uuid));
            // Any status other than ok, including a missing one, is a failure, and the server's
            // message, possibly null, becomes the exception message.
            if (!"ok".equals(SysUtils.getStringOrNull(response, "status"))) {
                throw new FatalException(SysUtils.getStringOrNull(response, "message"), null);
            }
            return response;

        } catch (JSONException e) {
            // Only a JSONException is converted here; the FatalException thrown for a non-ok
            // status is not caught by this clause.
            throw new FatalException(e);
        }
    }

    @NonNull
    @Override
    public JSONObject fetchFavoritesCount() throws ModelException {
        checkLoggedIn();
        return getJson("https://www.classifieds.example/api/1.0/personal/favorites/count");
    }

    @NonNull
    @Override
    public JSONObject fetchUserInfo() throws ModelException {
        checkLoggedIn();
        return getJson("https://www.classifieds.example/api/signeduserinfo");
    }

    @NonNull
    @Override
    public JSONArray fetchSearchSuggest(@NonNull String query) throws ModelException {
        String url = StringUtils.format("https://www.classifieds.example/backend/search-suggest/v2/suggest.json?term=%s", StringUtils.urlEncode(query));
        return parseArray(requestUrl(url));
    }

    @NonNull
    @Override
    public JSONObject fetchCityByLocation(double latitude, double longitude) throws ModelException {
        // The coordinates become two path segments, latitude first, then longitude.
        return getJson(StringUtils.format("https://www.classifieds.example/api/1.0/suggest_city/%s/%s", latitude, longitude));
    }

    @NonNull
    @Override
    public JSONObject fetchBulletinsCount() throws ModelException {
        checkLoggedIn();
        return getJson("https://www.classifieds.example/api/1.0/personal/bulletins/count");
    }

    /**
     * Depends only on authSession.isAuthorized, not on the credential checks that isGuest makes.
     */
    public final void checkLoggedIn() throws UnauthorizedException {
        if (!authSession.isAuthorized()) {
            throw new UnauthorizedException("User is not logged in", null);
        }
    }

    public final boolean isGuest() {
        // True only when neither full nor anonymous credentials exist; a ring cookie alone still
        // counts as guest.
        return authSession.getCredentials() == null
                && authSession.getAnonymousCredentials() == null;
    }

    public static boolean isHtmlStub(String response) {
        // Only the first non-whitespace character matters, so a body such as " <html>" counts as
        // an HTML page; a null response throws NullPointerException.
        return response.trim().startsWith("<");
    }

    @NonNull
    public final HashMap<String, String> buildParams(@NonNull String url) {
        // A new map on each call, so the values reflect the credentials and cookies present when
        // the request is sent.
        HashMap<String, String> params = new HashMap<>();
        params.put("mobile", "1");
        params.put("mobileapp", "1");
        params.put("all_https", "1");
        params.put("androidapp", String.valueOf(appId));

        // ring_session is added whenever the store has a non-empty value, whichever credential
        // branch follows.
        String ringSession = cookieStore.getRingSession(url);
        if (!StringUtils.isEmpty(ringSession)) {
            params.put("ring_session", ringSession);
        }

        AuthSession.Credentials credentials = authSession.getCredentials();
        AuthSession.AnonymousCredentials anonymousCredentials = authSession.getAnonymousCredentials();
        // Priority goes to full credentials, then anonymous ones, then a ring cookie; in each case
        // PHPSESSID carries the same value as ring.
        if (credentials != null) {
            params.put("boobs", credentials.token);
            params.put("ring", credentials.ring);
            params.put("PHPSESSID", credentials.ring);
            params.put("login", authSession.getUserLogin());
        } else if (anonymousCredentials != null) {
            params.put("ring", anonymousCredentials.ring);
            params.put("PHPSESSID", anonymousCredentials.ring);
        } else {
            String anonymousRing = cookieStore.getRing(url);
            if (!StringUtils.isEmpty(anonymousRing)) {
                params.put("ring", anonymousRing);
                params.put("PHPSESSID", anonymousRing);
            }
        }

        // Values not yet encoded are replaced with their Uri.encode form; replacing the value of
        // an existing key is not a structural change, so updating the map while iterating its
        // entrySet does not throw ConcurrentModificationException.
        for (Map.Entry<String, String> param : params.entrySet()) {
            if (!StringUtils.isEmpty(param.getValue())
                    && !StringUtils.isEncoded(param.getValue())) {
                params.put(param.getKey(), Uri.encode(param.getValue()));
            }
        }

        return params;
    }

    @NonNull
    public final JSONObject parseObject(@NonNull String json) throws ModelException {
        try {
            JSONObject response = new JSONObject(json);
            // An object whose status is error is never returned: the exact errorMessage "no
            // sufficient rights" gives ForbiddenException, and any other error gives
            // FatalException.
            if ("error".equals(response.optString("status"))) {
                if ("no sufficient rights".equals(response.optString("errorMessage"))) {
                    throw new ForbiddenException(null);
                }
                throw new FatalException(null);
            }
            return response;

        } catch (JSONException e) {
            // The message keeps at most 500 characters of the body; a 1200-character body yields
            // its first 500 characters followed by "...".
            FatalException exception = new FatalException("Unable to parse response: " + (json.length() > 500 ? json.substring(0, 500) + "..." : json), e);
            // A body starting with < is reported as a ConnectionException, with the parse failure
            // as its cause.
            if (isHtmlStub(json)) {
                throw new ConnectionException("Response is html stub from internet provider", exception, routeAvailable.get());
            }
            throw exception;
        }
    }

    @NonNull
    public final JSONArray parseArray(@NonNull String json) throws ModelException {
        try {
            return new JSONArray(json);

        } catch (JSONException e) {
            // Same truncation and HTML check as parseObject; an array has no status field to
            // inspect.
            FatalException exception = new FatalException("Unable to parse response: " + (json.length() > 500 ? json.substring(0, 500) + "..." : json), e);
            if (isHtmlStub(json)) {
                throw new ConnectionException("Response is html stub from internet provider", exception, routeAvailable.get());
            }
            throw exception;
        }
    }

    @NonNull
    public final String request(@NonNull String url,
                                Map<String, String> params,
                                Map<String, String> additionalHeaders) throws ModelException {
        try {
            // After a refresh is flagged, the first guest request sleeps 1000 ms, clears the flag
            // and sends while still holding the lock. With two concurrent guest calls after
            // setRefreshing(true), the second waits for the first to finish and then sends without
            // sleeping.
            if (isGuest()) {
                synchronized (sessionRefreshing) {
                    if (sessionRefreshing.get()) {
                        // Wait once after a refresh was flagged before sending a guest request
                        Thread.sleep(1000);
                        sessionRefreshing.set(false);
                    }
                    return executeRequest(url, params, additionalHeaders);
                }
            }
            return executeRequest(url, params, additionalHeaders);

        } catch (UnexpectedResponseStatusException e) {
            // HTTP status failures are turned into the matching ModelException subtype by
            // mapException.
            throw mapException(e);

        } catch (IOException | SecurityException e) {
            // I/O and security failures become ConnectionException, carrying the current
            // routeAvailable flag.
            throw new ConnectionException(e, routeAvailable.get());

        } catch (InterruptedException e) {
            // Restores the interrupt flag before reporting the interrupted sleep as a connection
            // failure.
            Thread.currentThread().interrupt();
            throw new ConnectionException(e, routeAvailable.get());
        }
    }

    @NonNull
    public final String requestUrl(@NonNull String url) throws ModelException {
        // Null params select GET in executeRequest.
        return request(url, null, null);
    }

    @NonNull
    public final String requestWithParams(@NonNull Map<String, String> params,
                                          @NonNull String url) throws ModelException {
        // Any non-null params, even an empty map, select POST.
        return request(url, params, null);
    }

    @NonNull
    public final JSONObject getJson(@NonNull String url) throws ModelException {
        // Up to three attempts. The FatalException clause comes first, so any exception it matches
        // is retried until the third attempt; any other ModelException is rethrown at once. Either
        // way, url is added to extras before throwing.
        int retries = 3;
        for (int attempt = 1; attempt <= retries; attempt++) {
            try {
                return parseObject(requestUrl(url));

            } catch (FatalException e) {
                if (attempt >= retries) {
                    e.extras.put("url", url);
                    throw e;
                }
            } catch (ModelException e) {
                e.extras.put("url", url);
                throw e;
            }
        }
        return parseObject(requestUrl(url));
    }

    @NonNull
    public final JSONObject postJson(@NonNull Map<String, String> params, @NonNull String url) throws ModelException {
        try {
            // Sent once with no retry, unlike getJson; any ModelException gets url in extras and
            // is rethrown.
            return parseObject(requestWithParams(params, url));

        } catch (ModelException e) {
            e.extras.put("url", url);
            throw e;
        }
    }

    public void setRefreshing(boolean refreshing) {
        // Only sets the flag; request reads it and clears it on the next guest call.
        sessionRefreshing.set(refreshing);
    }

    @NonNull
    public final String executeRequest(@NonNull String url,
                                       Map<String, String> params,
                                       Map<String, String> additionalHeaders) throws IOException {
        RequestExecutor.Response result;
        // buildParams is computed on every call and passed next to the caller's params, so session
        // values go out with both GET and POST.
        if (params != null) {
            result = requestExecutor.post(params, url, buildParams(url), additionalHeaders);
        } else {
            result = requestExecutor.get(url, buildParams(url), additionalHeaders);
        }

        // Cookies are stored before the body is returned; if the executor throws, this step is
        // skipped.
        storeCookies(url, result.headers);
        return result.body;
    }

    public final void storeCookies(String url, Map<String, List<String>> headers) {
        List<String> cookies = headers.get("Set-Cookie");
        // Only cookies whose raw text begins with ring_session= or ring= are stored, e.g. ring=abc
        // is kept and session=xyz is ignored.
        if (cookies != null) {
            for (String rawCookie : cookies) {
                boolean knownName = rawCookie.startsWith("ring_session=")
                    || rawCookie.startsWith("ring=");
                if (knownName) {
                    try {
                        // A RuntimeException from store is logged, and the loop goes on with the
                        // next cookie.
                        cookieStore.store(url, rawCookie);
                    } catch (RuntimeException e) {
                        Logger.logInfo(TAG, e.getMessage(), e);
                    }
                }
            }
        }
    }

    @NonNull
    public final ModelException mapException(UnexpectedResponseStatusException e) {
        String message = null;
        try {
            // message stays null when the body is not a JSON object or has no message field.
            message = new JSONObject(e.body).getString("message");
        } catch (JSONException ignore) {
        }

        switch (e.code) {
            case HttpURLConnection.HTTP_FORBIDDEN:
                // A 403 whose body starts with < becomes a ConnectionException instead of a
                // ForbiddenException.
                if (isHtmlStub(e.body)) {
                    return new ConnectionException(message, e, routeAvailable.get());
                }
                return new ForbiddenException(message, e);

            case HttpURLConnection.HTTP_UNAUTHORIZED:
                return new UnauthorizedException(message, e);

            case HttpURLConnection.HTTP_NOT_FOUND:
                return new NotFoundException(message, e);

            case HttpURLConnection.HTTP_CONFLICT:
                // ConflictException is built without the parsed message.
                return new ConflictException(e);

            case HttpURLConnection.HTTP_BAD_METHOD:
                return new NotAllowedException(message, e);

            case HttpURLConnection.HTTP_UNAVAILABLE:
                return new TemporaryUnavailableException(message, e);

            // Any other status, e.g. 500 or 400, yields a FatalException, which getJson retries.
            default:
                return new FatalException(message, e);
        }
    }
}
