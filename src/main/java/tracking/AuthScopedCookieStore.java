package tracking;

import android.net.Uri;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import app.auth.AuthSession;
import cookies.SessionCookieStore;

/**
 * Cookie store for the API's session cookies that follows the auth session: cookies are kept for
 * the account (or guest) that was signed in when they arrived, and are dropped once another
 * account signs in or the user signs out.
 */
public class AuthScopedCookieStore implements SessionCookieStore {

    public final AuthSession authSession;
    public final List<StoredCookie> cookies = new ArrayList<>();
    /**
     * Token of the signed-in account the stored cookies belong to; null for a guest.
     */
    public String ownerToken;

    public AuthScopedCookieStore(AuthSession authSession) {
        this.authSession = authSession;
        this.ownerToken = currentToken();
    }

    public final String currentToken() {
        AuthSession.Credentials credentials = authSession.getCredentials();
        return credentials != null ? credentials.token : null;
    }

    /**
     * Drops every cookie when the account changed since they were stored.
     */
    public final void checkOwner() {
        String token = currentToken();
        if (token == null ? ownerToken != null : !token.equals(ownerToken)) {
            cookies.clear();
            ownerToken = token;
        }
    }

    @Override
    public synchronized void store(String url, String rawCookie) {
        checkOwner();
        String host = hostOf(url);
        if (host == null || rawCookie == null) {
            return;
        }
        String[] parts = rawCookie.split(";");
        int eq = parts[0].indexOf('=');
        if (eq <= 0) {
            return;
        }
        String name = parts[0].substring(0, eq).trim();
        String value = parts[0].substring(eq + 1).trim();
        String domain = host;
        long expiresAt = Long.MAX_VALUE;
        for (int i = 1; i < parts.length; i++) {
            String attribute = parts[i].trim();
            int attrEq = attribute.indexOf('=');
            String attrName = (attrEq < 0 ? attribute : attribute.substring(0, attrEq)).trim().toLowerCase(Locale.US);
            String attrValue = attrEq < 0 ? "" : attribute.substring(attrEq + 1).trim();
            if ("domain".equals(attrName) && !attrValue.isEmpty()) {
                String cookieDomain = attrValue.startsWith(".") ? attrValue.substring(1) : attrValue;
                cookieDomain = cookieDomain.toLowerCase(Locale.US);
                // A domain the request host does not belong to is ignored.
                if (matches(host, cookieDomain)) {
                    domain = cookieDomain;
                }
            } else if ("max-age".equals(attrName)) {
                try {
                    long maxAge = Long.parseLong(attrValue);
                    expiresAt = maxAge <= 0 ? 0 : System.currentTimeMillis() + maxAge * 1000;
                } catch (NumberFormatException ignore) {
                    // an unreadable Max-Age leaves a session cookie
                }
            }
        }

        for (int i = cookies.size() - 1; i >= 0; i--) {
            StoredCookie cookie = cookies.get(i);
            if (cookie.name.equals(name) && cookie.domain.equals(domain)) {
                cookies.remove(i);
            }
        }
        // An empty value or an expiry in the past deletes the cookie.
        if (!value.isEmpty() && expiresAt > System.currentTimeMillis()) {
            cookies.add(new StoredCookie(name, value, domain, expiresAt));
        }
    }

    @Override
    public String getRing(String url) {
        return find(url, "ring");
    }

    @Override
    public String getRingSession(String url) {
        return find(url, "ring_session");
    }

    public final synchronized String find(String url, String name) {
        checkOwner();
        String host = hostOf(url);
        if (host == null) {
            return null;
        }
        long now = System.currentTimeMillis();
        StoredCookie best = null;
        for (StoredCookie cookie : cookies) {
            if (cookie.name.equals(name) && cookie.expiresAt > now && matches(host, cookie.domain)) {
                // The most specific domain wins.
                if (best == null || cookie.domain.length() > best.domain.length()) {
                    best = cookie;
                }
            }
        }
        return best != null ? best.value : null;
    }

    public static String hostOf(String url) {
        String host = url == null ? null : Uri.parse(url).getHost();
        return host == null ? null : host.toLowerCase(Locale.US);
    }

    public static boolean matches(String host, String domain) {
        return host.equals(domain) || host.endsWith("." + domain);
    }

    public static final class StoredCookie {
        public final String name;
        public final String value;
        public final String domain;
        public final long expiresAt;

        public StoredCookie(String name, String value, String domain, long expiresAt) {
            this.name = name;
            this.value = value;
            this.domain = domain;
            this.expiresAt = expiresAt;
        }
    }
}
