package caching;

import cache.Cache;

/**
 * Lets one caller at a time reach the delegate: the file caches below it are not safe for
 * concurrent use, and prefetches run on several threads at once.
 */
public class SynchronizedCache implements Cache {

    public final Cache delegate;

    public SynchronizedCache(Cache delegate) {
        this.delegate = delegate;
    }

    @Override
    public synchronized void put(String key, Object object) {
        delegate.put(key, object);
    }

    @Override
    public synchronized Object get(String key) {
        return delegate.get(key);
    }

    @Override
    public synchronized void clear() {
        delegate.clear();
    }
}
