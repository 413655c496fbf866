package cookies;

/**
 * Keeps the session cookies the API sets ("ring" and "ring_session"), per URL host.
 */
public interface SessionCookieStore {

    /**
     * rawCookie is a whole Set-Cookie header value, such as "ring=abc; path=/; domain=...".
     */
    void store(String url, String rawCookie);

    String getRing(String url);

    String getRingSession(String url);
}
