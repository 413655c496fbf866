/*
 * Keeps session state in volatile fields in memory. A session is authorized exactly when
 * credentials is non-null. clear and setCredentials go through the overridable setUserId,
 * setUserLogin and setRing, so subclass overrides of those run as part of both.
 */
package app.auth;

import ru.norlavia.android.app.util.StringUtils;

@SuppressWarnings({"SimplifiableIfStatement", "WeakerAccess"})
public abstract class BaseAuthSession implements AuthSession {

    public volatile Credentials credentials;
    public volatile AnonymousCredentials anonymousCredentials;
    public volatile int userId;
    public volatile String userLogin;

    @Override
    public void clear() {
        // anonymousCredentials is left in place, so the ring outlives logout. Id 0 and a null
        // login are the cleared values.
        credentials = null;
        setUserId(0);
        setUserLogin(null);
    }

    @Override
    public boolean isAuthorized() {
        return credentials != null;
    }

    @Override
    public int getUserId() {
        return userId;
    }

    @Override
    public void setCredentials(String token, String ring) {
        // Both values are checked before setRing, so an empty token leaves the stored ring
        // unchanged.
        if (StringUtils.isEmpty(token) || StringUtils.isEmpty(ring)) {
            throw new IllegalArgumentException("Auth tokens should not be empty");
        }
        setRing(ring);

        // Assigned last, so isAuthorized turns true only after the ring has been accepted.
        credentials = new Credentials(token, ring);
    }

    @Override
    public void setUserLogin(String login) {
        userLogin = login;
    }

    @Override
    public void setUserId(int userId) {
        this.userId = userId;
    }

    @Override
    public String getUserLogin() {
        return userLogin;
    }

    @Override
    public AnonymousCredentials getAnonymousCredentials() {
        return anonymousCredentials;
    }

    @Override
    public void setRing(String ring) {
        if (StringUtils.isEmpty(ring)) {
            throw new IllegalArgumentException("Ring should be not empty");
        }
        anonymousCredentials = new AnonymousCredentials(ring);
    }

    @Override
    public Credentials getCredentials() {
        return credentials;
    }

}
