/*
 * Performs HTTP requests through OkHttp, timed via FirebasePerfOkHttpClient, to check, prefetch or
 * load pages. isReachable sends a HEAD request and returns true only for a successful status.
 * prefetch GETs a page and stores it as a CachedPage in cache or fallbackCache, depending on
 * isPrimaryCache, and sends a local PREFETCH_CHANGED broadcast when a primary entry's body length
 * changes. load sends a GET, downloads the body and drops it. On network errors isReachable
 * returns false and the other two simply return; the error is only logged.
 */
package app.prefetch;

import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.firebase.perf.network.FirebasePerfOkHttpClient;

import cache.Cache;

import java.io.IOException;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import app.log.ConnectivityChecker;

import ru.norlavia.android.app.model.exception.ConnectionException;
import ru.norlavia.android.app.util.NavigationUtils;
import ru.norlavia.android.app.util.SysUtils;
import ru.norlavia.android.app.util.StringUtils;

public class HttpPageLoader implements PageLoader {
    public static final String TAG = "c";
    /**
     * Splits a header such as "text/html; charset=UTF-8" into group 1 "text/html" and group 2
     * "UTF-8". matches() needs the whole value to fit, so a bare "text/html" or a value with a
     * further parameter after the charset does not match.
     */
    public static final Pattern CONTENT_TYPE_PATTERN = Pattern.compile("(\\w+/\\w+);\\s*charset=(\\S+)");
    /**
     * Computed once at class load: the http.agent system property, combined via firstNonNull with
     * a fallback text and passed through sanitizeHeader, then a space and
     * NavigationUtils.getUserAgent().
     */
    public static final String DEFAULT_USER_AGENT = StringUtils.sanitizeHeader(SysUtils.firstNonNull(System.getProperty("http.agent"), "No http.agent property"))
            + " " + NavigationUtils.getUserAgent();
    public final OkHttpClient client;
    public final Cache cache;
    public final Cache fallbackCache;
    public final LocalBroadcastManager broadcastManager;

    public HttpPageLoader(OkHttpClient client, Cache cache, Cache fallbackCache, LocalBroadcastManager broadcastManager) {
        this.client = client;
        this.cache = cache;
        this.fallbackCache = fallbackCache;
        this.broadcastManager = broadcastManager;
    }

    /**
     * Only URLs containing that counter host are changed: each "%u" becomes "%25u", escaping the
     * percent sign, so "a%u0041" turns into "a%25u0041". All other URLs pass through unchanged.
     * Only load calls this.
     */
    public static String encodeUrl(String url) {
        return url.contains("counter.yadro.ru") ? url.replaceAll("%u", "%25u") : url;
    }

    @Override
    public boolean isReachable(String url) {
        // Empty input returns false without any network call.
        if (StringUtils.isEmpty(url)) {
            return false;
        }

        // HEAD fetches only the status and headers. No caller agent exists here, so
        // DEFAULT_USER_AGENT is always sent.
        final Request request =
                new Request.Builder().url(url).head().header("User-Agent", DEFAULT_USER_AGENT).build();
        try {
            final Response response = FirebasePerfOkHttpClient.execute(client.newCall(request));
            try {
                // The response is closed in finally even when isSuccessful() throws.
                return response.isSuccessful();
            } finally {
                // The response is closed whether isSuccessful() returns or throws.
                ConnectivityChecker.closeQuietly(response, TAG);
            }
        } catch (IOException | RuntimeException e) {
            // Network and runtime failures of the call both end here, wrapped in
            // ConnectionException, and the method falls through to return false.
            SysUtils.logError(TAG, "Unable to get content " + url, new ConnectionException(e));
        }
        return false;
    }

    @Override
    public void prefetch(String url, String refererUrl, String userAgent, String cookie, boolean isPrimaryCache) {
        if (StringUtils.isEmpty(url)) {
            return;
        }

        // A missing referer or cookie becomes an empty header value, and a missing agent an empty
        // one after sanitizing; load instead falls back to DEFAULT_USER_AGENT.
        Request request =
                new Request.Builder()
                        .url(url)
                        .get()
                        .header("Referer", refererUrl != null ? refererUrl : "")
                        .header("User-Agent",
                                StringUtils.sanitizeHeader(userAgent != null ? userAgent : ""))
                        .header("Cookie", cookie != null ? cookie : "").build();
        try {
            Response response = FirebasePerfOkHttpClient.execute(client.newCall(request));
            if (response.isSuccessful()) {
                ResponseBody body = response.body();
                try {
                    // A missing Content-Type is treated as "text/html; charset=UTF-8", which the
                    // pattern then splits into "text/html" and "UTF-8".
                    String contentType = response.header("Content-Type", "text/html; charset=UTF-8");
                    Objects.requireNonNull(contentType);
                    Matcher matcher = CONTENT_TYPE_PATTERN.matcher(contentType);
                    // Stays empty when the header does not match, and contentType then keeps the
                    // raw header value.
                    String charset = "";
                    if (matcher.matches()) {
                        contentType = matcher.group(1);
                        charset = matcher.group(2);
                    }
                    // Reads the whole body into memory; a null body is stored as zero bytes.
                    byte[] contentBytes = body != null ? body.bytes() : new byte[0];
                    if (isPrimaryCache) {
                        // Read before put so the new body can be compared with the previous entry.
                        CachedPage oldPage = (CachedPage) cache.get(url);
                        cache.put(url,
                                new CachedPage(contentType, charset, contentBytes, System.currentTimeMillis()));
                        // Change is judged by body length alone. A first fetch (no old entry) or a
                        // page edited to the same size sends nothing, while a body going from 1200
                        // to 1250 bytes broadcasts the URL.
                        if (oldPage != null && oldPage.body.length != contentBytes.length) {
                            broadcastManager.sendBroadcast(new Intent("ru.norlavia.android.app.broadcast.PREFETCH_CHANGED")
                                    .putExtra("ru.norlavia.android.app.extra.URL", url));
                        }
                    } else {
                        // Fallback entries are overwritten without any comparison or broadcast.
                        fallbackCache.put(url,
                                new CachedPage(contentType, charset, contentBytes, System.currentTimeMillis()));
                    }
                } finally {
                    // Closing the body releases the connection even if reading, caching or
                    // broadcasting throws.
                    ConnectivityChecker.closeQuietly(body, TAG);
                }
            } else {
                // Unsuccessful responses leave both caches untouched, so any earlier entry for the
                // URL stays as it was.
                ConnectivityChecker.closeQuietly(response, TAG);
            }
        } catch (IOException | SecurityException e) {
            SysUtils.logError(TAG, "Unable to get content " + url, new ConnectionException(e));
        }
    }

    @Override
    public void load(String url, String refererUrl, String userAgent, String cookie) {
        if (StringUtils.isEmpty(url)) {
            return;
        }

        Request request =
                new Request.Builder()
                        .url(encodeUrl(url))
                        .get()
                        .header("Referer", refererUrl != null ? refererUrl : "")
                        .header("User-Agent",
                                StringUtils.sanitizeHeader(userAgent != null ? userAgent : DEFAULT_USER_AGENT))
                        .header("Cookie", cookie != null ? cookie : "").build();

        try {
            Response response = FirebasePerfOkHttpClient.execute(client.newCall(request));
            if (response.isSuccessful()) {
                ResponseBody body = response.body();
                try {
                    if (body != null) {
                        // Downloads the full body and discards it; nothing is cached or returned.
                        body.bytes();
                    }
                } finally {
                    ConnectivityChecker.closeQuietly(body, TAG);
                }
            } else {
                ConnectivityChecker.closeQuietly(response, TAG);
            }
        } catch (IOException | SecurityException e) {
            SysUtils.logError(TAG, "Unable to get content " + url, new ConnectionException(e));
        }
    }
}
