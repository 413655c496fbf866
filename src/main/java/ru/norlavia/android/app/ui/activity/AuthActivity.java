/*
 * Runs web sign-in in an embedded web view and reports the outcome to the caller through the
 * activity result. When the page reaches the personal path or the requested return URL, cookies
 * parsed by the web fragment supply a token and ring, which go into the shared AuthSession. A
 * loader then fetches the user. On success the user id and login are stored, analytics are logged,
 * and the activity finishes with RESULT_OK, carrying the return URL when one was given. A
 * navigation to Google's OAuth page is replaced by native Google Sign-In, whose ID token is sent
 * to the site through the web fragment; missing credentials or a failed Google result finish with
 * RESULT_CANCELED.
 */
package ru.norlavia.android.app.ui.activity;

import app.auth.AuthSession;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.Scope;

import java.util.Map;

import loader.LambdaLoaderCallbacks;

import provider.Future;

import permissions.PushPermissionPrompt;

import app.prefs.User;

import com.google.android.gms.auth.api.signin.GoogleSignInClient;

import com.google.android.gms.tasks.Task;

import ru.norlavia.android.app.R;
import ru.norlavia.android.app.model.exception.NotFoundException;
import ru.norlavia.android.app.ui.common.fragment.EmbeddedWebFragment;
import ru.norlavia.android.app.util.SysUtils;
import ru.norlavia.android.app.util.StringUtils;

public class AuthActivity extends WebViewActivity {

    public static final String LOG_TAG = AuthActivity.class.getSimpleName();
    /**
     * The sign page with return set to /personal; shouldOverrideUrl treats reaching that personal
     * path as completed sign-in.
     */
    public static final String SIGN_IN_URL = Uri.parse("https://www.classifieds.example/sign")
            .buildUpon().appendQueryParameter("return", "/personal").build().toString();

    /**
     * Resolved once, as an instance initializer, right after the superclass constructor has run,
     * so appComponent must already be usable then.
     */
    public final AuthSession authSession = appComponent.getAuthSession();

    public PushPermissionPrompt pushPermission;
    /**
     * The first lambda supplies the loader from the account provider's user info source. The
     * second handles each delivery: data.get() may throw, and any exception, including a null
     * user, ends in the catch, which shows an error whose retry calls reloadUser.
     */
    public final LambdaLoaderCallbacks<User> loaderCallbacks = new LambdaLoaderCallbacks<User>(
            args -> {
                return appComponent.getAccountProvider()
                        .getUserInfoSource();
            },
            data -> {
                try {
                    User user = data.get();
                    // A null user is raised as an exception so that it takes the same logged retry
                    // path as a failed load.
                    if (user == null) {
                        throw new NotFoundException("User not loaded");
                    }
                    authSession.setUserId(user.userId);
                    authSession.setUserLogin(user.login);
                    showToast(R.string.auth_complete);
                    analytics.trackAction(R.string.action_toggle_auth_true);
                    analytics.trackLogin("web", true, user.userId, user.login);
                    // Set only by createIntentWithReturn; the caller gets it under the URL extra,
                    // and an empty value gives a bare RESULT_OK.
                    String returnUrl = getIntent().getStringExtra("ru.norlavia.android.app.extra.RETURN");
                    if (!StringUtils.isEmpty(returnUrl)) {
                        setResult(RESULT_OK, new Intent()
                                .putExtra("ru.norlavia.android.app.extra.URL", returnUrl));
                    } else {
                        setResult(RESULT_OK);
                    }
                    finish();
                } catch (Exception e) {
                    SysUtils.logError(LOG_TAG, "Unable to get user info", e);
                    // The retry reuses the credentials already stored in authSession and only
                    // reloads the user.
                    showLoadingError(e, true, v -> reloadUser());
                }
            }
    );

    public GoogleSignInClient googleSignInClient;

    /**
     * No RETURN extra is set, so only the personal path marks completion in shouldOverrideUrl.
     */
    public static Intent createIntent(Context context, String referer) {
        return putUrlExtras(new Intent(context, AuthActivity.class), SIGN_IN_URL, referer);
    }

    /**
     * If signInUrl already targets /sign, its own return parameter becomes the return URL and
     * signInUrl is used unchanged. Otherwise every query parameter except return is copied onto
     * SIGN_IN_URL, and backUrl stays the return URL.
     */
    public static Intent createIntentWithReturn(Context context, String referer,
                                                String backUrl, String signInUrl) {
        String returnUrl = backUrl;
        Uri signInUri = Uri.parse(signInUrl);
        // The encoded path must be exactly /sign. For example, a sign URL whose query has
        // return=/a makes returnUrl "/a", and backUrl is dropped.
        if ("/sign".equals(signInUri.getEncodedPath())) {
            returnUrl = signInUri.getQueryParameter("return");
        } else {
            // For example, a signInUrl with path /login and query x=1&return=/y becomes
            // SIGN_IN_URL plus x=1, so its return stays /personal, and backUrl remains the return
            // URL.
            Uri.Builder builder = Uri.parse(SIGN_IN_URL).buildUpon();
            for (String name : signInUri.getQueryParameterNames()) {
                if (!"return".equals(name)) {
                    for (String value : signInUri.getQueryParameters(name)) {
                        builder.appendQueryParameter(name, value);
                    }
                }
            }
            signInUrl = builder.build().toString();
        }
        if (!StringUtils.isEmpty(returnUrl) && returnUrl.startsWith("/")) {
            returnUrl = (StringUtils.isEmpty(signInUri.getEncodedAuthority()) ? "https://www.classifieds.example"
                    : "https://" + signInUri.getEncodedAuthority()) + returnUrl;
        }
        Intent intent = putUrlExtras(new Intent(context, AuthActivity.class), signInUrl, referer);
        // With no extra, only the personal path can signal completion.
        if (!StringUtils.isEmpty(returnUrl)) {
            intent.putExtra("ru.norlavia.android.app.extra.RETURN", returnUrl);
        }
        return intent;
    }

    /**
     * Receives the cookies parsed at the completion URL. Both the token and the ring value are
     * required; if either is empty, a failed web login is logged and the activity is cancelled.
     * Otherwise both are stored before the user is fetched.
     */
    public final void onAuthParamsReceived(Map<String, String> params) {
        String token = params.get("boobs");
        String ring = params.get("ring");
        if (StringUtils.isEmpty(token) || StringUtils.isEmpty(ring)) {
            analytics.trackLogin("web", false, null, null);
            showToast(R.string.auth_incomplete);
            finishWithoutUser();
        } else {
            authSession.setCredentials(token, ring);
            reloadUser();
        }
    }

    public final void finishWithoutUser() {
        setResult(RESULT_CANCELED);
        finish();
    }

    /**
     * The loader is keyed by R.id.user_fetcher. If it already exists, onContentChanged asks it for
     * a fresh load. Otherwise initLoader registers loaderCallbacks first, and the same call asks
     * for a load.
     */
    public final void reloadUser() {
        showLoadingProgress();
        Loader loader = LoaderManager.getInstance(this).getLoader(R.id.user_fetcher);
        if (loader != null) {
            loader.onContentChanged();
        } else {
            LoaderManager.getInstance(this)
                    .initLoader(R.id.user_fetcher, null, loaderCallbacks)
                    .onContentChanged();
        }
    }

    /**
     * The client is built only on the first call, so a later clientId is ignored. Request code 1
     * must match the check in onActivityResult.
     */
    public final void signInWithGoogle(String clientId) {
        if (googleSignInClient == null) {
            GoogleSignInOptions options = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                    .requestIdToken(clientId)
                    .requestScopes(new Scope("email"), new Scope("https://www.googleapis.com/auth/plus.me"))
                    .build();
            googleSignInClient = GoogleSignIn.getClient(this, options);
        }
        startActivityForResult(googleSignInClient.getSignInIntent(), 1);
    }

    @Override
    public boolean shouldOverrideUrl(WebView view, String url) {
        String returnUrl = getIntent().getStringExtra("ru.norlavia.android.app.extra.RETURN");

        // Matching is by substring, so any URL containing the return URL counts. If there is no
        // fragment, the URL falls through to the checks below.
        if (url.contains("classifieds.example/personal")
                || returnUrl != null && url.contains(returnUrl)) {
            EmbeddedWebFragment fragment = getEmbeddedFragment();
            if (fragment != null) {
                onAuthParamsReceived(fragment.parseCookies(url));
                return false;
            }
        }

        // The web OAuth page is replaced by native sign-in, using the client_id from its query.
        if (url.contains("https://accounts.google.com/o/oauth2/")) {
            String clientId = Uri.parse(url).getQueryParameter("client_id");
            signInWithGoogle(clientId);
            return false;
        }

        // Any http or https URL outside one excluded prefix returns true here and never reaches
        // the superclass.
        if (isExternalUrl(url)) {
            return true;
        }

        return super.shouldOverrideUrl(view, url);
    }

    public static boolean isExternalUrl(String url) {
        return (url.startsWith("http:") || url.startsWith("https:"))
                && !url.startsWith("https://t.me/");
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the Google sign-in request is handled. Null data, an unsuccessful task or an empty
        // ID token all end in cancellation; isSuccessful is checked first because getResult on a
        // failed task throws.
        if (1 == requestCode) {
            Task<GoogleSignInAccount> result = data != null ? GoogleSignIn.getSignedInAccountFromIntent(data) : null;
            GoogleSignInAccount account = result != null && result.isSuccessful()
                    ? result.getResult() : null;
            String code = account != null ? account.getIdToken() : null;
            if (!StringUtils.isEmpty(code)) {
                EmbeddedWebFragment fragment = getEmbeddedFragment();
                if (fragment != null) {
                    // The page loaded here continues in the web view, so the usual completion
                    // check in shouldOverrideUrl can finish the flow.
                    fragment.loadWithCookies("https://www.classifieds.example/fauth/verify"
                            + "?state=10094500&code=" + code, null);
                    // Returning here skips the cancellation below.
                    return;
                }
            }
            showToast(R.string.auth_incomplete);
            finishWithoutUser();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        pushPermission = new PushPermissionPrompt(this, getContentContainer());
        // Push is enabled as soon as the prompt exists.
        pushPermission.enablePush(this);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Guards against a callback that arrives before onCreate has created the prompt.
        if (pushPermission != null) {
            pushPermission.handleGrantedPush(requestCode, this);
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onResume() {
        super.onResume();
        analytics.trackActivityScreen(R.string.stat_screen_auth, this);
    }

    @Override
    public int getTitleResId() {
        return R.string.auth;
    }
}
