package caching;

import java.io.Serializable;

import app.auth.AuthSession;

/**
 * Names the account a cached value belongs to, so the auth-scoped caches can tell one account's
 * data from another's and from a guest's.
 */
public final class AuthScope {

    public static final String GUEST = "guest";

    private AuthScope() {
    }

    /**
     * "guest" without credentials, otherwise an id derived from the session token (the token itself
     * is not written into cache files). A null session counts as a guest.
     */
    public static String of(AuthSession session) {
        AuthSession.Credentials credentials = session != null ? session.getCredentials() : null;
        if (credentials == null || credentials.token == null) {
            return GUEST;
        }
        return "user-" + Integer.toHexString(credentials.token.hashCode()) + "-" + credentials.token.length();
    }

    /**
     * A value stored together with the scope it was stored under.
     */
    public static final class Scoped implements Serializable {
        public final String scope;
        public final Object value;

        public Scoped(String scope, Object value) {
            this.scope = scope;
            this.value = value;
        }
    }
}
