/*
 * Turns URLs into Intents for app screens and builds Intents for fixed screens and sections.
 * resolveIntent checks rules in order, and the first match wins, so moving a rule can change which
 * screen opens a URL. A null result means that nothing should be launched. The stored context is
 * passed to every builder, the session is read only to check authorization, and the static
 * trustedHosts set is shared across instances.
 */
package app.deeplink;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.util.Collection;
import java.util.Objects;
import java.util.regex.Matcher;

import app.auth.AuthSession;
import app.norlavia.SiteHosts;
import app.norlavia.SiteUrls;

import ru.norlavia.android.app.App;
import ru.norlavia.android.app.ui.activity.AuthActivity;
import ru.norlavia.android.app.ui.activity.BulletinViewActivity;
import ru.norlavia.android.app.ui.activity.DialogViewActivity;
import ru.norlavia.android.app.ui.activity.DirViewActivity;
import ru.norlavia.android.app.ui.activity.EmailConfirmationActivity;
import ru.norlavia.android.app.ui.activity.MainActivity;
import ru.norlavia.android.app.ui.activity.PersonalEditActivity;
import ru.norlavia.android.app.ui.activity.UserBaseViewActivity;
import ru.norlavia.android.app.ui.activity.VerifyCaptchaActivity;
import ru.norlavia.android.app.ui.activity.WebViewActivity;
import ru.norlavia.android.app.ui.edit.BulletinTypeActivity;
import ru.norlavia.android.app.ui.edit.BulletinWebAddActivity;
import ru.norlavia.android.app.ui.edit.BulletinWebEditActivity;
import ru.norlavia.android.app.ui.edit.ResumeWebPrepareActivity;
import ru.norlavia.android.app.ui.preference.AppPreferenceActivity;
import ru.norlavia.android.app.util.NavigationUtils;
import ru.norlavia.android.app.util.StringUtils;
import ru.norlavia.android.app.util.SysUtils;

public class DeepLinkRouter {
    public final Context context;
    public final App app;
    public final AuthSession session;
    /**
     * Built once from SiteHosts.noHosts, it is read only for root paths in resolveIntent, where it
     * sends those hosts to the directory view instead of the main feed.
     */
    public static final Collection trustedHosts = SysUtils.hashSetOf(SiteHosts.noHosts);

    public DeepLinkRouter(Context context, App app, AuthSession session) {
        this.context = context;
        this.app = app;
        this.session = session;
    }

    /**
     * The query is percent-encoded by appendQueryParameter, and the base URL stays fixed no matter
     * which host the caller came from.
     */
    public Intent dirSearchIntent(String query, String referer) {
        return DirViewActivity.createWebIntent(
                context,
                Uri.parse("https://www.classifieds.example/dir")
                        .buildUpon()
                        .appendQueryParameter("query", query)
                        .build()
                        .toString(),
                referer
        );
    }

    public Intent userBaseIntent(String url, String referer) {
        return UserBaseViewActivity.createWebIntent(context, url, referer);
    }

    public final boolean isCompetitorUrl(String url) {
        return url.matches(".*[?&]competitor=.*") || url.matches(".*[?&]stick=.*");
    }

    public final boolean isExcludedHost(String host) {
        // A null or empty host, as in a relative URL, is never excluded.
        if (StringUtils.isEmpty(host)) {
            return false;
        }
        // Exact host names are checked first, then domain suffixes, so a host ending with a listed
        // suffix is excluded too.
        for (String excluded : SiteUrls.PaypalHosts.paypalHosts) {
            if (host.equals(excluded)) {
                return true;
            }
        }
        for (String excludedSuffix : SiteUrls.PaypalHosts.paypalDomainSuffixes) {
            if (host.endsWith(excludedSuffix)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns null for excluded hosts, the /dl path, and site http(s) or host-less, scheme-less
     * URLs that no rule matched; any other URL no rule matched gets a generic ACTION_VIEW Intent.
     */
    public Intent resolveIntent(String url, String referer) {
        Uri uri = Uri.parse(url);
        String host = uri.getHost();
        if (isExcludedHost(host)) {
            return null;
        }
        // Non-internal URIs skip the path rules and go straight to the system viewer.
        if (!NavigationUtils.isInternalUri(uri)) {
            return new Intent(Intent.ACTION_VIEW, uri);
        }

        String path = uri.getEncodedPath();
        // With a null path, all path rules are skipped and only the checks at the end decide.
        if (path != null) {
            if (NavigationUtils.isSamePath("/dl", path)) {
                return null;
            }

            if (NavigationUtils.isSamePath("/sign", path) || NavigationUtils.isSamePath("/sign/confirm", path)) {
                String retUrl = null;
                String returnParameter = uri.getQueryParameter("return");
                if (!StringUtils.isEmpty(returnParameter)) {
                    retUrl = (!StringUtils.isEmpty(uri.getEncodedAuthority()) ? "https://" + uri.getEncodedAuthority() : "https://www.classifieds.example") + returnParameter;
                }
                return authIntentFull(referer, retUrl, url).putExtra("ru.norlavia.android.app.extra.REQUEST", 1);
            }

            if (NavigationUtils.isSamePath("/personal/edit", path)) {
                return personalEditIntent(url, referer);
            }

            if (NavigationUtils.isSamePath("/personal/email_confirmation_request", path)) {
                return EmailConfirmationActivity.createWebIntent(context, url, referer);
            }

            if (NavigationUtils.isSamePath("/verify", path)) {
                return VerifyCaptchaActivity.createWebIntent(context, url, referer);
            }

            if (NavigationUtils.isSamePath("/adding", path)) {
                // Links with a vacancyResponse parameter fall through to later rules. Otherwise a
                // missing type opens the type picker, and a given type opens the web add form with
                // an empty title.
                if (StringUtils.isEmpty(uri.getQueryParameter("vacancyResponse"))) {
                    return StringUtils.isEmpty(uri.getQueryParameter("type"))
                            ? bulletinTypeIntent()
                            : bulletinAddIntent(url, "", referer);
                }
            }

            // The dialog screen is used only when the URL carries a numeric dialogId, and other
            // messaging views fall through.
            if (NavigationUtils.isSamePath("/personal/messaging/view", path) && url.matches(".*dialogId=\\d+.*")) {
                return DialogViewActivity.createIntent(context, url, referer);
            }

            // The lookup uses the exact encoded path, and the whole int array is passed on to
            // MainActivity.
            int[] section = (int[]) SiteUrls.sectionMap.get(path);

            if (section != null) {
                // Section 5 needs an authorized user; otherwise section 7 is opened instead
                if (section[0] == 5 && !session.isAuthorized()) {
                    return MainActivity.createSectionIntent(context, 7);
                } else {
                    return MainActivity.createSectionIntent(context, section);
                }
            }

            // Edit links with vacancyResponse fall through to later rules. requireNonNull throws
            // if group 1 did not match, and parseInt throws NumberFormatException if it is not a
            // decimal int.
            Matcher matcher = StringUtils.matcher(SiteUrls.editPattern, path);
            if (matcher.find()) {
                if (StringUtils.isEmpty(uri.getQueryParameter("vacancyResponse"))) {
                    return bulletinEditIntent(Integer.parseInt(Objects.requireNonNull(matcher.group(1))), referer);
                }
            }

            // This runs after the edit rule, so edit paths are handled before any item id is taken
            // from the path.
            String bulletinId = NavigationUtils.extractItemId(path);
            if (bulletinId != null) {
                return bulletinViewIntent(bulletinId, url, referer);
            }

            if (StringUtils.matcher(SiteUrls.resumePattern, path).find()) {
                return ResumeWebPrepareActivity.createWebIntent(context, url, referer);
            }

            if (StringUtils.matcher(SiteUrls.userPattern, path).find()) {
                return userBaseIntent(url, referer);
            }

            if (StringUtils.matcher(SiteUrls.savedSearchPattern, path).find()) {
                return dirIntent(url, referer);
            }

            // The trusted-host check has to come before the plain root rule, or those hosts would
            // open the main feed.
            if (NavigationUtils.isRootPath(path) && trustedHosts.contains(uri.getHost())) {
                return dirIntent(url, referer);
            }

            if (NavigationUtils.isRootPath(path)) {
                return mainFeedIntent();
            }

            // Competitor or stick links on a main path are not opened in the directory and fall
            // through to the final checks.
            if (NavigationUtils.isMainPath(path, app) && !isCompetitorUrl(url)) {
                return dirIntent(url, referer);
            }
        }


        String scheme = uri.getScheme();

        // A relative URL with neither host nor scheme, or an http(s) link whose host ends with
        // classifieds.example, yields null; anything else, including other schemes on that host,
        // goes to ACTION_VIEW.
        if ((host == null && scheme == null) || (host != null && host.endsWith("classifieds.example") && ("http".equals(scheme) || "https".equals(scheme)))) {
            return null;
        }

        return new Intent(Intent.ACTION_VIEW, uri);
    }

    public Intent bulletinTypeIntent() {
        return BulletinTypeActivity.createIntent(context);
    }

    public Intent preferencesIntent() {
        return AppPreferenceActivity.newIntent(context);
    }

    public Intent authIntent(String referer) {
        return AuthActivity.createIntent(context, referer);
    }

    public Intent authIntentFull(String referer, String returnUrl, String signInUrl) {
        return AuthActivity.createIntentWithReturn(context, referer, returnUrl, signInUrl);
    }

    public Intent bulletinAddIntent(String url, String title, String referer) {
        return BulletinWebAddActivity.createIntent(context, url, title, referer);
    }

    public Intent bulletinEditIntent(int bulletinId, String referer) {
        return BulletinWebEditActivity.createIntent(context, bulletinId, referer);
    }

    public Intent questionIntent() {
        return webIntent("https://www.classifieds.example/question/mobile_app");
    }

    /**
     * Same tab 0 as mainFeedIntent, but built with createClearTopIntent.
     */
    public Intent homeIntent() {
        return MainActivity.createClearTopIntent(context, 0);
    }

    /**
     * Tab 4 with sub-index 0; eventsTabIntent uses sub-index 1 and messagesIntent passes none.
     */
    public Intent messagesTabIntent() {
        return MainActivity.createSectionIntent(context, 4, 0);
    }

    public Intent favoritesIntent() {
        return MainActivity.createSectionIntent(context, 5);
    }

    public Intent messagesIntent() {
        return MainActivity.createSectionIntent(context, 4);
    }

    public Intent profileIntent() {
        return MainActivity.createSectionIntent(context, 2);
    }

    public Intent bulletinsIntent() {
        return MainActivity.createSectionIntent(context, 3);
    }

    public Intent eventsTabIntent() {
        return MainActivity.createSectionIntent(context, 4, 1);
    }

    public Intent personalEditIntent(String url, String referer) {
        return PersonalEditActivity.createWebIntent(context, url, referer);
    }

    public Intent searchIntent() {
        return MainActivity.createSectionIntent(context, 2);
    }

    public Intent savedSearchesIntent() {
        // Opens section 13 of MainActivity.
        return MainActivity.createSectionIntent(context, 13);
    }

    public Intent mainFeedIntent() {
        return MainActivity.createSectionIntent(context, 0);
    }

    /**
     * Opens the web screen with no referer.
     */
    public Intent webIntent(String url) {
        return webIntentWithReferer(url, null);
    }

    public Intent webPageIntent(String url, int notificationId) {
        // The notification id is passed to WebViewActivity along with the URL.
        return WebViewActivity.createNotificationIntent(context, url, notificationId);
    }

    public Intent webIntentWithReferer(String url, String referer) {
        return WebViewActivity.createWebIntent(context, url, referer);
    }

    public Intent bulletinViewIntent(String bulletinSid, String url, String referer) {
        return BulletinViewActivity.createIntent(context, bulletinSid, url, referer);
    }

    public Intent dirIntent(String url, String referer) {
        return DirViewActivity.createWebIntent(context, url, referer);
    }
}
