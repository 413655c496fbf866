/*
 * Holds one value through a WeakReference plus an expiry time, and keeps the two apart: get
 * returns whatever the reference still holds, while isValid only compares expiresAt with now. All
 * methods synchronize on the instance.
 */
package cache;

import java.lang.ref.WeakReference;

public class WeakTtlCache implements ExpirableCache {

    public WeakReference value = null;
    public long expiresAt = 0;

    public final long ttlMillis;
    public final long extendedTtlMillis;

    public WeakTtlCache(long ttlMillis, long extendedTtlMillis) {
        this.ttlMillis = ttlMillis;
        this.extendedTtlMillis = extendedTtlMillis;
    }

    private static long now() {
        return System.currentTimeMillis();
    }

    @Override
    public synchronized Object get() {
        return value == null ? null : value.get();
    }

    @Override
    public synchronized void put(Object value) {
        // A null value is kept as a null reference yet still gets a fresh expiry, so isValid can
        // be true while get returns null.
        this.value = value == null ? null : new WeakReference(value);
        this.expiresAt = now() + ttlMillis;
    }

    @Override
    public synchronized void extendLifetime() {
        // Restarts expiry from now using extendedTtlMillis, leaving the value untouched.
        expiresAt = now() + extendedTtlMillis;
    }

    @Override
    public synchronized void clear() {
        this.value = null;
        this.expiresAt = 0;
    }

    @Override
    public synchronized boolean isValid() {
        return expiresAt > now();
    }

}
