package data;

import android.content.Context;

import cache.ValueCache;

import loader.DataLoader;

import provider.FailingProvider;
import provider.Future;
import provider.InstanceProvider;

import ru.norlavia.android.app.model.exception.ModelException;
import ru.norlavia.android.app.model.exception.UnauthorizedException;

/**
 * Loader over two value caches: a signed-out user gets getDefaultValue() without a request; otherwise
 * a fresh value in cache is used as it is, or load() runs and its value goes into cache and store.
 * When loading fails, the value kept in store is delivered if there is one, except for
 * UnauthorizedException (an expired session), which goes to the caller. Loads of one kind share
 * lock. Every start loads again, which the cache makes cheap within its lifetime.
 */
public abstract class CachedLoader<T> extends DataLoader<T> {

    public final ValueCache cache;
    public final ValueCache store;
    public final Object lock;

    public CachedLoader(Context context, ValueCache cache, ValueCache store, Object lock) {
        super(context, false);
        this.cache = cache;
        this.store = store;
        this.lock = lock;
    }

    public abstract T getDefaultValue();

    @Override
    public Future<T> loadInBackground() {
        if (!app.getComponent().getAuthSession().isAuthorized()) {
            return new InstanceProvider<>(getDefaultValue());
        }
        synchronized (lock) {
            T cached = (T) cache.get();
            if (cached != null) {
                return new InstanceProvider<>(cached);
            }
            try {
                T value = load();
                cache.put(value);
                store.put(value);
                return new InstanceProvider<>(value);
            } catch (UnauthorizedException e) {
                return new FailingProvider<>(e);
            } catch (ModelException | RuntimeException e) {
                T stored = (T) store.get();
                if (stored != null) {
                    return new InstanceProvider<>(stored);
                }
                return new FailingProvider<>(e);
            }
        }
    }
}
