package caching;

import app.auth.AuthSession;
import cache.Cache;

/**
 * Keeps the delegate's entries per account: each value is stored with the account it was stored
 * under, and a value of another account (or of a guest) reads as missing. When the account changes,
 * the delegate is cleared so no other account's data stays behind.
 */
public class AuthScopedCache implements Cache {

    public final Cache delegate;
    public final AuthSession authSession;
    public String lastScope;

    public AuthScopedCache(Cache delegate, AuthSession authSession) {
        this.delegate = delegate;
        this.authSession = authSession;
        this.lastScope = AuthScope.of(authSession);
    }

    /**
     * Returns the current scope, clearing the delegate first when the account changed since the
     * last call.
     */
    public final synchronized String currentScope() {
        String scope = AuthScope.of(authSession);
        if (!scope.equals(lastScope)) {
            lastScope = scope;
            delegate.clear();
        }
        return scope;
    }

    @Override
    public void put(String key, Object object) {
        String scope = currentScope();
        // null stays null, so a delegate clearing a key by storing null still works.
        delegate.put(key, object == null ? null : new AuthScope.Scoped(scope, object));
    }

    @Override
    public Object get(String key) {
        String scope = currentScope();
        Object stored = delegate.get(key);
        if (stored instanceof AuthScope.Scoped && scope.equals(((AuthScope.Scoped) stored).scope)) {
            return ((AuthScope.Scoped) stored).value;
        }
        return null;
    }

    @Override
    public void clear() {
        delegate.clear();
    }
}
