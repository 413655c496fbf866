/*
 * Static helpers for in-app navigation. They build launcher and market intents, classify URLs and
 * paths as internal, known or external, extract item ids, and start activities using request codes
 * and transitions carried as intent extras. The path checks build on each other: isExternalPath
 * and stripGeoPrefix call isKnownPath, which consults the sets from getSpecialPaths and
 * getAllowedPaths. The class also builds the per-domain parameter Bundle from the auth session and
 * preferences, copies the ring cookie from an embedded web page into the session, and reports the
 * install referrer.
 */
package ru.norlavia.android.app.util;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.RemoteException;

import androidx.annotation.Nullable;
import androidx.core.app.ActivityOptionsCompat;

import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.InstallReferrerStateListener;

import java.util.Objects;
import java.util.Set;
import java.util.regex.Matcher;

import app.auth.AuthSession;
import app.norlavia.CategoryPaths;
import app.norlavia.SiteHosts;
import app.norlavia.SiteUrls;
import app.norlavia.ViewUtils;
import app.di.AppComponent;
import geo.GeoPoint;
import app.log.ObjectUtils;
import app.prefs.AppPrefs;
import ru.norlavia.android.app.App;
import ru.norlavia.android.app.R;
import ru.norlavia.android.app.service.LocationWorker;
import ru.norlavia.android.app.service.StatWorker;
import ru.norlavia.android.app.ui.common.fragment.EmbeddedWebFragment;

public abstract class NavigationUtils {
    public static final String TAG = "a";

    /**
     *
     * Creates MAIN action intent with LAUNCHER category and corresponding
     * package and class name.
     *
     */
    public static Intent createLauncherIntent(String destPackage, String destClass) {
        // FLAG_ACTIVITY_NEW_TASK allows this intent to be started from a non-Activity context.
        return new Intent(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(destPackage)
                .setClassName(destPackage, destClass)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    }

    
    public static void syncRingParam(EmbeddedWebFragment webFragment, AuthSession authSession) {
        // The ring is written to the session only when it is non-empty and either no anonymous
        // token exists or its ring differs, so an unchanged cookie causes no write.
        String ring = (String) webFragment.getCookies().get("ring");
        if (!StringUtils.isEmpty(ring)) {
            AuthSession.RingToken token = authSession.getAnonymousCredentials();
            if (token == null || !ObjectUtils.equal(token.ring, ring)) {
                authSession.setRing(ring);
            }
        }
    }

    public static String getUserAgent() {
        return "ExampleAndroidApp/74";
    }

    public static String getTag() {
        return TAG;
    }

    /**
     * Builds a single parameter Bundle and stores that same instance under every site domain
     * suffix. A geoId of -1 and a null position become empty strings. A token that is not
     * Credentials still supplies its ring, but the token parameter stays empty. A null token sends
     * only an empty token parameter and no ring.
     */
    public static Bundle buildParams(@Nullable AuthSession.RingToken token, int geoId, int version,
                                     @Nullable GeoPoint position) {
        Bundle result = new Bundle();
        Bundle params = new Bundle();
        params.putString("mobile", "1");
        params.putString("mobileapp", "1");
        params.putString("all_https", "1");
        params.putString("androidapp", String.valueOf(version));
        // The position is formatted as "latitude,longitude", for example 55.75 and 37.61 give
        // "55.75,37.61", and the text is URL-encoded before being stored.
        params.putString("user_geo_position", (position != null) ?
                StringUtils.urlEncode(StringUtils.format("%s,%s", position.latitude, position.longitude)) : "");
        params.putString("city", (geoId != -1) ? Integer.toString(geoId) : "");

        if (token != null) {
            params.putString("boobs", (token instanceof AuthSession.Credentials)
                    ? ((AuthSession.Credentials) token).token : "");
            params.putString("ring", token.ring);
        } else {
            params.putString("boobs", "");
        }

        for (String domain : SiteHosts.siteDomainSuffixes) {
            // Every key holds the same params object, so a later change to one entry shows up
            // under all domains.
            result.putBundle(domain, params);
        }

        return result;
    }

    public static Bundle buildParamsForContext(Context context) {
        final App app = App.fromContext(context);
        final AppPrefs prefs = app.getComponent().getAppPrefs();
        final AuthSession.RingToken credentials = app.getComponent().getAuthSession().getCredentials();
        // Signed-in credentials take precedence, and the anonymous ring token is used only when
        // there are none. The literal 74 matches the number in getUserAgent.
        return buildParams(credentials == null ? app.getComponent().getAuthSession().getAnonymousCredentials() : credentials,
                prefs.getSelectedGeo(), 74, prefs.getLocation());
    }

    
    @Nullable
    public static String truncatePath(@Nullable String url, int limit) {
        // Keeps only the encoded path, dropping scheme, host and query, and a null or empty url
        // gives null. Example: "/abc/def" with limit 5 has length 8, which is over the limit, so
        // the result is "/abc/".
        String path = StringUtils.isEmpty(url) ? null : Uri.parse(url).getEncodedPath();
        return path != null && path.length() > limit ? path.substring(0, limit) : path;
    }

    
    public static void copyToClipboard(App app, String text) {
        try {
            ClipboardManager clipManager = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
            Objects.requireNonNull(clipManager);
            // Failure to get the service or to set the clip is logged instead of being thrown to
            // the caller.
            clipManager.setPrimaryClip(ClipData.newPlainText(app.getString(R.string.message_text), text));
        } catch (RuntimeException ex) {
            SysUtils.logError(TAG, "Unable to copy to clipboard", ex);
        }
    }

    public static void ignoreLink(Activity activity, String absRef) {
    }

    /**
     * Returns true for any URL matching the set-param pattern, even when the set-city pattern does
     * not match and nothing is enqueued. A missing group 1 falls back to city id 0.
     */
    public static boolean handleLocationLink(Activity activity, String absRef) {
        if (StringUtils.matcher(SiteUrls.setParamPattern, absRef).find()) {
            Matcher matcher = StringUtils.matcher(SiteUrls.setCityPattern, absRef);
            if (matcher.find()) {
                final int geoId = Integer.parseInt(SysUtils.firstNonNull(matcher.group(1), "0"));
                LocationWorker.enqueueSetCity(activity, geoId);
            }
            return true;
        }
        return false;
    }

    
    /**
     * Returns true only when the deep link router resolves no intent, which leaves the link to
     * the caller. Logout and a started intent both return false.
     */
    public static boolean handleUrl(Activity activity, String absRef, String referer) {
        // Logout is checked before anything else and returns without routing. The city change is
        // enqueued before the router runs, so a set-city link can both update the city and still
        // navigate.
        final String path = Uri.parse(absRef).getEncodedPath();
        final App app = App.fromContext(activity);
        final AppComponent component = app.getComponent();
        // isSamePath accepts both "/logout" and "/logout/".
        if (isSamePath("/logout", path)) {
            component.getAuthSession().clear();
            ViewUtils.showToast(R.string.mine_logout_done, activity);
            return false;
        }
        // The pattern is matched against the path only here, while handleLocationLink matches it
        // against the whole URL.
        Matcher matcher = StringUtils.matcher(SiteUrls.setCityPattern, path);
        if (matcher.find()) {
            final int geoId = Integer.parseInt(SysUtils.firstNonNull(matcher.group(1), "0"));
            LocationWorker.enqueueSetCity(activity, geoId);
        }
        Intent resolved = component.getDeepLinkRouter().resolveIntent(absRef, referer);
        if (resolved == null) {
            return true;
        }

        // startIntent passes no options, so an intent for another package goes through the
        // analytics and safe-start branch of startIntentWithOptions.
        startIntent(activity, resolved);
        return false;
    }

    /**
     * Returns whole hours, then the remaining whole minutes; leftover seconds are dropped.
     * Example: 3725 gives {1, 2}. The long divisions already truncate before Math.floor is
     * applied.
     */
    public static int[] secondsToHoursMinutes(long seconds) {
        if (seconds < 0) {
            throw new IllegalArgumentException("Seconds should be non negative");
        }
        return new int[]{(int) Math.floor(seconds / 3600), (int) Math.floor((seconds % 3600) / 60)};
    }

    public static Set<String> getAllowedPaths(App app) {
        if (app != null) {
            // A configured set wins. A null app or a null configured set falls back to a new
            // mutable set built from the built-in category paths on every call.
            final Set<String> allowedPaths = app.getComponent().getConfigProvider().getAllowedPaths();
            if (allowedPaths != null) {
                return allowedPaths;
            }
        }
        return SysUtils.hashSetOf(CategoryPaths.categoryPaths);
    }

    public static Set<String> getSpecialPaths(App app) {
        return SysUtils.hashSetOf(SiteUrls.SectionPaths.sectionPaths);
    }

    /**
     * The referrer is read only for responseCode 0, and an empty referrer is not logged. The
     * connection is ended whatever the response code.
     */
    public static void reportInstallReferrer(Context context) {
        final InstallReferrerClient client = InstallReferrerClient.newBuilder(context).build();
        client.startConnection(new InstallReferrerStateListener() {
            @Override
            public void onInstallReferrerSetupFinished(int responseCode) {
                if (responseCode == InstallReferrerClient.InstallReferrerResponse.OK) {
                    try {
                        final String referrer = client.getInstallReferrer().getInstallReferrer();
                        if (!StringUtils.isEmpty(referrer)) {
                            StatWorker.enqueueLogEvent(context, "action__a1_install_referrer", referrer, null);
                        }
                    } catch (RemoteException ex) {
                        SysUtils.logError(getTag(), "Unable to get install referrer", ex);
                    }
                }
                client.endConnection();
            }

            // A service disconnect is ignored and no reconnection is attempted.
            @Override
            public void onInstallReferrerServiceDisconnected() {
            }
        });
    }

    public static long toSeconds(int hours, int minutes) {
        if (hours < 0) {
            throw new IllegalArgumentException("Hours should be non negative");
        }
        if (minutes < 0) {
            throw new IllegalArgumentException("Minutes should be non negative");
        }
        // Example: 1 hour and 2 minutes give 3600 + 120 = 3720 seconds.
        return hours * 3600 + minutes * 60;
    }

    public static Intent createMarketIntent(String packageName) {
        // A market: URI is opened by whichever installed store app handles that scheme, if any.
        return new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
    }

    
    /**
     * Null and root paths count as external. Any allowed prefix other than "/" matched by the
     * path, or by the path with its first segment removed, makes it internal. Otherwise the path
     * is external only when nothing but "/" or "" remains after removing the first segment and
     * isMainPath holds for the full path. For "/city" the remainder is "", so the answer is
     * isMainPath("/city").
     */
    public static boolean isExternalPath(@Nullable String absRef, App app) {
        if (absRef == null) {
            return true;
        }
        if (isRootPath(absRef)) {
            return true;
        }
        // Removes the first path segment, treated as a geo prefix. "/city/cars" becomes "/cars"
        // and "/cars" becomes "". Because "?" is not excluded, "/city?x=1" also becomes "".
        String noGeoPath = absRef.replaceFirst("^/[^/]+", "");
        for (String pathPrefix : getAllowedPaths(app)) {
            // "/" is skipped because every absolute path starts with it and would otherwise always
            // count as internal.
            if (!"/".equals(pathPrefix) && (absRef.startsWith(pathPrefix) || noGeoPath.startsWith(pathPrefix))) {
                return false;
            }
        }
        return (("/".equals(noGeoPath) || "".equals(noGeoPath))
                && isMainPath(absRef, app));
    }

    /**
     * A null uri and any scheme other than http or https are not internal, while a relative uri
     * with no host is internal. Company hosts are checked first and excluded, and only then are
     * site hosts matched exactly or as subdomains.
     */
    public static boolean isInternalUri(@Nullable Uri uri) {
        if (uri == null) {
            return false;
        }
        String scheme = uri.getScheme();
        if (!StringUtils.isEmpty(scheme) && !"http".equals(scheme) && !"https".equals(scheme)) {
            return false;
        }
        String host = uri.getHost();
        if (StringUtils.isEmpty(host)) {
            return true;
        }
        for (String companyHost : SiteHosts.companyHosts) {
            // This is a plain suffix match, unlike the dot-prefixed subdomain match used for site
            // hosts below.
            if (host.endsWith(companyHost)) {
                return false;
            }
        }
        for (String siteHost : SiteHosts.siteHosts) {
            if (host.equals(siteHost) || host.endsWith("." + siteHost)) {
                return true;
            }
        }
        return false;
    }

    public static boolean isRootPath(@Nullable String absRef) {
        return StringUtils.isEmpty(absRef) || "/".equals(absRef);
    }

    public static boolean isMainPath(String absRef, App app) {
        return isKnownPath(absRef, app, false);
    }

    /**
     * With checkFull the geo-stripped form is "", so only the whole path is compared; without it,
     * the path after the first segment is compared as well. An empty path is known and .html pages
     * are not. Special paths veto before the "/dir" rule and the allowed prefixes are consulted. A
     * prefix matches exactly or when followed by "/" or "?", so "/auto" matches "/auto/x" and
     * "/auto?q" but not "/autos".
     */
    public static boolean isKnownPath(String absRef, App app, boolean checkFull) {
        if (StringUtils.isEmpty(absRef)) {
            return true;
        }
        if (absRef.endsWith(".html") || absRef.endsWith(".html/")) {
            return false;
        }
        String noGeoPath = checkFull ? "" : absRef.replaceFirst("^/[^/]+", "");
        for (String specialPath : getSpecialPaths(app)) {
            String withSlash = specialPath + "/";
            String withQuestion = specialPath + "?";
            if (absRef.equals(specialPath) || noGeoPath.equals(specialPath)
                    || absRef.startsWith(withSlash) || absRef.startsWith(withQuestion)
                    || noGeoPath.startsWith(withSlash) || noGeoPath.startsWith(withQuestion)) {
                return false;

            }
        }
        if (absRef.startsWith("/dir") || noGeoPath.startsWith("/dir")) {
            // always consider navigation from catalog as known paths
            return true;
        }
        for (String pathPrefix : getAllowedPaths(app)) {
            String withSlash = pathPrefix + "/";
            String withQuestion = pathPrefix + "?";
            if (absRef.equals(pathPrefix) || noGeoPath.equals(pathPrefix)
                    || absRef.startsWith(withSlash) || absRef.startsWith(withQuestion)
                    || noGeoPath.startsWith(withSlash) || noGeoPath.startsWith(withQuestion)) {
                return true;
            }
        }
        return false;
    }

    @Nullable
    public static String extractItemId(String url) {
        // The bulletin-id pattern is tried first and the html pattern only as a fallback. Group 1
        // of the first match is returned.
        Matcher matcher = StringUtils.matcher(SiteUrls.bulletinIdPattern, url);
        if (matcher.find()) {
            return matcher.group(1);
        } else {
            matcher = StringUtils.matcher(SiteUrls.htmlBulletinPattern, url);
            if (matcher.find()) {
                return matcher.group(1);
            } else {
                return null;
            }
        }
    }

    public static boolean isSamePath(String path1, String path2) {
        // Only path2 may carry one extra trailing slash. ("/a", "/a/") is true, while ("/a/",
        // "/a") is false.
        return path1.equals(path2) || (path1 + "/").equals(path2);
    }

    public static String stripGeoPrefix(String path, App app) {
        // Strips only when the path is known through its geo-stripped form but not as a whole,
        // meaning the first segment acts as a prefix. The shortened path must itself be a main
        // path, otherwise the input comes back unchanged. Example: if "/cars" is allowed and
        // "/city" is not, "/city/cars" returns "/cars".
        if (!StringUtils.isEmpty(path) && isKnownPath(path, app, false) && !isKnownPath(path, app, true)) {
            // Unlike the pattern used in the checks, this one excludes "?", so a query directly
            // after the first segment is kept: "/city?x" becomes "?x".
            String noPrefixPath = path.replaceFirst("^/[^/?]+", "");
            if (isMainPath(noPrefixPath, app)) {
                return noPrefixPath;
            }
        }
        return path;
    }

    public static boolean startIntent(Activity activity, Intent intent) {
        return startIntentWithOptions(activity, intent, null);
    }

    /**
     * The fallback is tried only when the first intent fails to start. Both calls go through
     * startActivitySafely, so a null fallback simply gives false.
     */
    public static boolean startIntentOrFallback(Activity activity,
                                                Intent intent,
                                                Intent fallback) {
        if (!SysUtils.startActivitySafely(activity, intent)) {
            return SysUtils.startActivitySafely(activity, fallback);
        } else {
            return true;
        }
    }

    public static boolean startIntentInNewTask(Activity activity, Intent intent) {
        // NEW_DOCUMENT together with MULTIPLE_TASK opens a separate task on every launch. The
        // transition extras are removed so that startIntentWithOptions does not override the
        // animation for this launch.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT)
                .addFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
        intent.removeExtra("ru.norlavia.android.app.extra.TRANSITION_ENTER");
        intent.removeExtra("ru.norlavia.android.app.extra.TRANSITION_EXIT");
        // Launch-behind options are used only below Android P and on devices not matching one
        // manufacturer checked by name; everywhere else no options are passed.
        final ActivityOptionsCompat options = (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) && !Build.MANUFACTURER.equalsIgnoreCase("meizu") ?
                ActivityOptionsCompat.makeTaskLaunchBehind() : null;
        return startIntentWithOptions(activity, intent, options != null ? options.toBundle() : null);
    }

    public static boolean startIntentWithOptions(Activity activity,
                                                 Intent intent,
                                                 @Nullable Bundle options) {
        try {
            // Only intents with an explicit component in this app's own package are started
            // directly. The request extra selects startActivityForResult with that code. Any other
            // intent, including one with no component, is tracked as an analytics event and
            // started through startActivitySafely, with a toast if that fails.
            if (intent.getComponent() != null && activity.getPackageName().equals(intent.getComponent().getPackageName())) {
                if (options != null) {
                    if (intent.hasExtra("ru.norlavia.android.app.extra.REQUEST")) {
                        activity.startActivityForResult(intent,
                                intent.getIntExtra("ru.norlavia.android.app.extra.REQUEST", 0), options);
                    } else {
                        activity.startActivity(intent, options);
                    }
                } else {
                    if (intent.hasExtra("ru.norlavia.android.app.extra.REQUEST")) {
                        activity.startActivityForResult(intent,
                                intent.getIntExtra("ru.norlavia.android.app.extra.REQUEST", 0));
                    } else {
                        activity.startActivity(intent);
                    }
                }
                // Both transition extras must be present. The override is applied right after the
                // start call, which is when overridePendingTransition takes effect.
                if (intent.hasExtra("ru.norlavia.android.app.extra.TRANSITION_ENTER")
                        && intent.hasExtra("ru.norlavia.android.app.extra.TRANSITION_EXIT")) {
                    activity.overridePendingTransition(
                            intent.getIntExtra("ru.norlavia.android.app.extra.TRANSITION_ENTER", 0),
                            intent.getIntExtra("ru.norlavia.android.app.extra.TRANSITION_EXIT", 0));
                }
                return true;
            } else {
                App.fromContext(activity).getComponent().getAnalyticsLogger()
                        .trackTechEvent(R.string.error_alien_intent, intent.getAction() + " " + intent.getDataString(), 1L);
                if (SysUtils.startActivitySafely(activity, intent)) {
                    return true;
                } else {
                    ViewUtils.showToast(R.string.message_not_available_error, activity);
                }
            }
        } catch (RuntimeException ex) {
            SysUtils.logError(TAG, "Unable to start activity", ex);
        }
        return false;
    }
}
