package caching;

import cache.ValueCache;

/**
 * Lets one caller at a time reach the delegate value cache.
 */
public class SynchronizedValueCache implements ValueCache {

    public final ValueCache delegate;

    public SynchronizedValueCache(ValueCache delegate) {
        this.delegate = delegate;
    }

    @Override
    public synchronized Object get() {
        return delegate.get();
    }

    @Override
    public synchronized void put(Object value) {
        delegate.put(value);
    }

    @Override
    public synchronized void clear() {
        delegate.clear();
    }
}
