/*
 * Profile-edit web page that keeps sign-in flows working inside a one-page web view.
 * shouldOverrideUrl lets the fauth, email-confirmation and edit paths and a fixed list of social
 * hosts load here, and turns Google OAuth URLs into native Google sign-in. Any other URL goes to
 * the one-page parent. The sign-in result arrives in onActivityResult, which loads a verification
 * URL carrying the ID token, or on any failure shows a toast and reloads the intent URL.
 */
package ru.norlavia.android.app.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Scope;

import java.util.List;

import ru.norlavia.android.app.R;
import ru.norlavia.android.app.ui.common.fragment.EmbeddedWebFragment;
import ru.norlavia.android.app.util.RequestCodes;
import ru.norlavia.android.app.util.StringUtils;
import ru.norlavia.android.app.util.SysUtils;

public class PersonalEditActivity extends OnePageWebViewActivity {

    /**
     * Taken from RequestCodes.next() once, when the class is initialised, and matched in
     * onActivityResult.
     */
    public static final int googleSignInRequestCode = RequestCodes.next();

    /**
     * Each entry starts with a dot so it matches only whole domain labels of the dotted host built
     * in shouldOverrideUrl.
     */
    public static final List<String> allowedHostSuffixes = SysUtils.unmodifiableListOf(new String[]{
        ".vk.com",
        ".ok.ru",
        ".odnoklassniki.ru",
        ".facebook.com",
        ".yandex.ru",
        ".mail.ru",
        ".google.com",
        ".twitter.com"
    });

    public GoogleApiClient signInClient;

    public static Intent createWebIntent(Context context, String url, String referer) {
        return WebViewActivity.putUrlExtras(new Intent(context, PersonalEditActivity.class), url, referer);
    }

    @Override
    public boolean shouldOverrideUrl(WebView view, String url) {
        Uri uri = Uri.parse(url);
        String path = uri.getPath();
        if (path != null && path.startsWith("/sign/fauth")) {
            return true;
        }
        if (path != null && path.startsWith("/personal/email_confirmation_request")) {
            return true;
        }
        // Checked before the host list, because an OAuth host under the listed Google suffix would
        // otherwise just load in the page.
        if (url.contains("https://accounts.google.com/o/oauth2/")) {
            // вход через Google выполняется нативно
            startGoogleSignIn(Uri.parse(url).getQueryParameter("client_id"));
            return false;
        }
        // Prefixing a dot makes the suffix test label-exact: host a.b becomes .a.b and matches
        // suffix .a.b, while xa.b becomes .xa.b and does not.
        String host = "." + uri.getHost();
        for (String allowed : allowedHostSuffixes) {
            if (host.endsWith(allowed)) {
                // хосты соцсетей
                return true;
            }
        }
        if (path != null && path.startsWith("/personal/edit")) {
            // разрешаем переходы внутри страницы редактирования
            return true;
        }
        // Paths and hosts not allowed above get the one-page behaviour: another screen may be
        // started and this one closed.
        return super.shouldOverrideUrl(view, url);
    }

    private void startGoogleSignIn(String clientId) {
        // The client is built on the first sign-in and reused; enableAutoManage ties its
        // connection to this activity, and a connection failure shows a retry-later toast.
        if (signInClient == null) {
            GoogleSignInOptions clientOptions = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(clientId)
                .requestScopes(new Scope("email"), new Scope("https://www.googleapis.com/auth/plus.me"))
                .build();
            signInClient = new GoogleApiClient.Builder(this)
                .enableAutoManage(this, connectionResult -> showToast(R.string.failure_try_again_later))
                .addApi(Auth.GOOGLE_SIGN_IN_API, clientOptions)
                .build();
        }
        startActivityForResult(Auth.GoogleSignInApi.getSignInIntent(signInClient), googleSignInRequestCode);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Runs after super, so the parent's result handling always happens first.
        if (googleSignInRequestCode == requestCode) {
            if (data != null) {
                GoogleSignInResult googleSignInResult = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
                if (googleSignInResult != null && googleSignInResult.isSuccess()) {
                    GoogleSignInAccount account = googleSignInResult.getSignInAccount();
                    // Only a successful result with a non-empty ID token returns early after
                    // loading the verification URL; every other outcome falls through to the toast
                    // and reload below.
                    if (account != null && !StringUtils.isEmpty(account.getIdToken())) {
                        EmbeddedWebFragment fragment = getEmbeddedFragment();
                        if (fragment != null) {
                            fragment.loadWithCookies(
                                "https://www.classifieds.example/fauth/verify?state=10094500&code=" + account.getIdToken(), null
                            );
                            return;
                        }
                    }
                }
            }
            showToast(R.string.oauth_failed);
            EmbeddedWebFragment fragment = getEmbeddedFragment();
            if (fragment != null) {
                fragment.loadWithCookies(getIntentUrl(), null);
            }
        }
    }

}
