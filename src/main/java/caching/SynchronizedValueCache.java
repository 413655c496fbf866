package caching;

import cache.ValueCache;

/**
 * Lets one caller at a time reach the delegate value cache.
 */
public class LimitedValueCache implements ValueCache {

    public final ValueCache delegate;

    public LimitedValueCache(ValueCache delegate) {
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
