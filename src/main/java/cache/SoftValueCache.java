/*
 * Holds one value through a SoftReference, so the garbage collector may drop it under memory
 * pressure, with a TTL counted from the last put. All methods synchronize on the instance.
 */
package cache;

import java.lang.ref.SoftReference;

public class SoftValueCache implements ValueCache {

    public SoftReference value = null;
    public long expiresAt = 0;

    public final long ttlMillis;

    public SoftValueCache(long ttlMillis) {
        if (ttlMillis < 0) {
            throw new IllegalArgumentException("TTL should be greater than 0");
        }

        this.ttlMillis = ttlMillis;
    }

    public static long now() {
        return System.currentTimeMillis();
    }

    @Override
    public synchronized Object get() {
        // Expiry is strictly after expiresAt; past it the reference is dropped, so get returns
        // null until the next put.
        if (now() > expiresAt) {
            clear();
        }

        // The value can also be null when the collector has already reclaimed it.
        return value != null ? value.get() : null;
    }

    @Override
    public synchronized void put(Object value) {
        this.value = new SoftReference(value);
        this.expiresAt = now() + ttlMillis;
    }

    @Override
    public synchronized void clear() {
        this.value = null;
        this.expiresAt = 0;
    }
}
