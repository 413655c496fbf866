package caching;

import app.auth.AuthSession;
import cache.ValueCache;

/**
 * Keeps the delegate's value per account: the value is stored with the account it was stored
 * under, and once another account (or a guest) is current it reads as missing and is cleared.
 */
public class AuthScopedValueCache implements ValueCache {

    public final ValueCache delegate;
    public final AuthSession authSession;

    public AuthScopedValueCache(ValueCache delegate, AuthSession authSession) {
        this.delegate = delegate;
        this.authSession = authSession;
    }

    @Override
    public synchronized Object get() {
        Object stored = delegate.get();
        if (stored == null) {
            return null;
        }
        if (stored instanceof AuthScope.Scoped
                && AuthScope.of(authSession).equals(((AuthScope.Scoped) stored).scope)) {
            return ((AuthScope.Scoped) stored).value;
        }
        // Another account's value
        delegate.clear();
        return null;
    }

    @Override
    public synchronized void put(Object value) {
        delegate.put(value == null ? null : new AuthScope.Scoped(AuthScope.of(authSession), value));
    }

    @Override
    public synchronized void clear() {
        delegate.clear();
    }
}
