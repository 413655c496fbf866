/*
 * Declares the current user's session: full credentials (a token plus a ring), separate ring-only
 * anonymous credentials, a numeric user id and a login. The nested value classes share a ring
 * field through RingToken, and Lombok generates their equality.
 */
package app.auth;

import lombok.EqualsAndHashCode;
import lombok.NonNull;

/**
 * {@code AuthSession} holds runtime authorization info for the current user.
 */
public interface AuthSession {

    Credentials getCredentials();

    void setCredentials(String token, String ring);

    AnonymousCredentials getAnonymousCredentials();

    void setRing(String ring);

    boolean isAuthorized();

    // primary id

    void setUserId(int userId);

    int getUserId();

    // personal information

    void setUserLogin(String login);

    String getUserLogin();

    // housekeeping

    void clear();

    @EqualsAndHashCode
    abstract class RingToken {

        /**
         * Lombok adds a null check to the annotated constructor parameter, so a null ring throws
         * NullPointerException.
         */
        @NonNull
        public final String ring;

        public RingToken(@NonNull String ring) {
            this.ring = ring;
        }

    }

    /**
     * With callSuper = false, equals and hashCode compare only token, so two Credentials with the
     * same token and different rings are equal.
     */
    @EqualsAndHashCode(callSuper = false)
    class Credentials extends RingToken {

        public final String token;

        public Credentials(String token, String ring) {
            super(ring);
            this.token = token;
        }

    }

    @EqualsAndHashCode(callSuper = true)
    class AnonymousCredentials extends RingToken {

        public AnonymousCredentials(String ring) {
            super(ring);
        }

    }

}
