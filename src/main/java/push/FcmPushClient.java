/*
 * Registers this device for push messages with the site through Firebase Cloud Messaging.
 * initialize fetches the token and hands it to initializeWithToken, which stores it under
 * "push_token" with the service type and then calls register. Every request builds its params from
 * that stored token and sends them through post, with fresh session params; post turns HTTP,
 * transport and parse failures into model exceptions. register, unregister and confirmReception
 * read the stored token, so before a token has been stored they send a null token. A subclass
 * changes getServiceType to put its own service value into the stored settings and into every
 * request.
 */
package push;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.messaging.FirebaseMessaging;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import app.auth.AuthSession;
import http.RequestExecutor;
import ru.norlavia.android.app.App;
import ru.norlavia.android.app.model.exception.ConnectionException;
import ru.norlavia.android.app.model.exception.FatalException;
import ru.norlavia.android.app.model.exception.ModelException;
import ru.norlavia.android.app.model.exception.TemporaryUnavailableException;
import ru.norlavia.android.app.model.exception.UnauthorizedException;
import ru.norlavia.android.app.network.http.UnexpectedResponseStatusException;
import ru.norlavia.android.app.util.StringUtils;

/**
 * Push registration through Firebase Cloud Messaging (Google Play services).
 * <p>
 * The site's push endpoints, all POST with the session params ApiClient sends, answer {"status": "ok"}:
 * /api/1.0/push/register and /api/1.0/push/unregister (token, app_id, service, platform) and /api/1.0/push/confirm
 * (push_id, token, app_id, service).
 */
public class FcmPushClient implements PushClient {

    public static final String TAG = "FcmPushClient";
    /**
     * The method name is appended, so "register" posts to BASE_URL followed by "register".
     */
    public static final String BASE_URL = "https://www.classifieds.example/api/1.0/push/";

    public final App app;
    public final RequestExecutor executor;
    public final AuthSession authSession;
    public final FirebaseMessaging messaging;
    public final String appId;
    public final SharedPreferences prefs;
    public final int version;

    public FcmPushClient(App app, RequestExecutor executor, AuthSession authSession, FirebaseMessaging messaging,
                         String appId, SharedPreferences prefs, int version) {
        this.app = app;
        this.executor = executor;
        this.authSession = authSession;
        this.messaging = messaging;
        this.appId = appId;
        this.prefs = prefs;
        this.version = version;
    }

    /**
     * Google Play services are present and usable.
     */
    public static boolean isAvailable(Context context) {
        // Only SUCCESS counts, so a device whose Play services need an update gives false here,
        // unlike PlayServices.isAvailable.
        return GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS;
    }

    /**
     * The value this client keeps under "services_type" in the settings, which the push services check.
     */
    public String getServiceType() {
        return "GCM";
    }

    @Override
    public boolean isAvailable() {
        return isAvailable(app);
    }

    @Override
    public boolean isInitialized() {
        // A stored empty string counts as no token, the same as a missing one.
        return !StringUtils.isEmpty(getToken());
    }

    @Override
    public void initialize() throws ModelException {
        try {
            // Blocks for up to 30 seconds and must run off the main thread, since Tasks.await
            // throws there. AlternativePushClient passes a null messaging but overrides
            // initialize, so this line does not run for it.
            initializeWithToken(Tasks.await(messaging.getToken(), 30, TimeUnit.SECONDS));
        } catch (ExecutionException | TimeoutException e) {
            // A failed token task and a timeout both become ConnectionException.
            throw new ConnectionException("Unable to get push token", e);
        } catch (InterruptedException e) {
            // Restores the interrupt flag so code further up still sees the interruption.
            Thread.currentThread().interrupt();
            throw new ConnectionException("Unable to get push token", e);
        }
    }

    @Override
    public void initializeWithToken(String token) throws ModelException {
        // Rejects the token before anything is stored, so a known token is kept.
        if (StringUtils.isEmpty(token)) {
            throw new FatalException("Empty push token", null);
        }
        // apply writes to disk later, but the in-memory value is visible at once, so register
        // reads the new token. If register then fails, the token stays stored and isInitialized
        // still returns true.
        prefs.edit()
                .putString("services_type", getServiceType())
                .putString("push_token", token)
                .apply();
        register();
    }

    @Override
    public String getToken() {
        return prefs.getString("push_token", null);
    }

    @Override
    public void register() throws ModelException {
        post("register", tokenParams(getToken()));
    }

    @Override
    public void unregister() throws ModelException {
        post("unregister", tokenParams(getToken()));
    }

    @Override
    public void updateToken(String token) throws ModelException {
        // An unchanged token costs no request; a different token is stored and registered.
        if (!token.equals(getToken())) {
            initializeWithToken(token);
        }
    }

    @Override
    public void confirmReception(String pushId) throws ModelException {
        // Sends the same four params as register, plus push_id.
        Map<String, String> params = tokenParams(getToken());
        params.put("push_id", pushId);
        post("confirm", params);
    }

    public final Map<String, String> tokenParams(String token) {
        Map<String, String> params = new HashMap<>();
        params.put("token", token);
        params.put("app_id", appId);
        // The service value comes from getServiceType, so a subclass sends its own value in every
        // request.
        params.put("service", getServiceType());
        params.put("platform", "android");
        return params;
    }

    /**
     * The session params, as ApiClient sends them.
     */
    public final Map<String, String> sessionParams() {
        Map<String, String> params = new HashMap<>();
        params.put("mobile", "1");
        params.put("mobileapp", "1");
        params.put("all_https", "1");
        params.put("androidapp", String.valueOf(version));
        // User credentials take precedence over anonymous ones. With neither, only the four fixed
        // params are sent.
        AuthSession.Credentials credentials = authSession.getCredentials();
        AuthSession.AnonymousCredentials anonymous = authSession.getAnonymousCredentials();
        if (credentials != null) {
            params.put("boobs", credentials.token);
            params.put("ring", credentials.ring);
            // The ring value goes out both as ring and as PHPSESSID.
            params.put("PHPSESSID", credentials.ring);
            params.put("login", authSession.getUserLogin());
        } else if (anonymous != null) {
            params.put("ring", anonymous.ring);
            params.put("PHPSESSID", anonymous.ring);
        }
        return params;
    }

    public final JSONObject post(String method, Map<String, String> params) throws ModelException {
        final String url = BASE_URL + method;
        try {
            // Session params are rebuilt for each call, so a login or logout between calls is
            // picked up.
            RequestExecutor.Response response = executor.post(params, url, sessionParams(), null);
            JSONObject result = new JSONObject(response.body);
            // A parsed answer without status "ok" also fails. For example,
            // {"status":"error","message":"bad token"} on register gives "Push register failed:
            // bad token"; a missing message leaves the text after the colon empty.
            if (!"ok".equals(result.optString("status"))) {
                throw new FatalException("Push " + method + " failed: " + result.optString("message"), null);
            }
            return result;
        } catch (UnexpectedResponseStatusException e) {
            // Status 401 becomes UnauthorizedException, 503 becomes TemporaryUnavailableException
            // and any other status becomes FatalException. Each one carries the response body.
            switch (e.code) {
                case HttpURLConnection.HTTP_UNAUTHORIZED:
                    throw new UnauthorizedException(e.body, e);
                case HttpURLConnection.HTTP_UNAVAILABLE:
                    throw new TemporaryUnavailableException(e.body, e);
                default:
                    throw new FatalException(e.body, e);
            }
        } catch (IOException e) {
            throw new ConnectionException(e);
        } catch (JSONException e) {
            // A body that is not a JSON object ends up here.
            throw new FatalException("Unable to parse push " + method + " response", e);
        }
    }
}
