/*
 * In-memory keyed cache on Android's LruCache, storing each value with its put time in a Pair.
 * LruCache drops least recently used entries beyond cacheLimit, and get discards entries whose TTL
 * has passed.
 */
package cache;

import android.util.LruCache;
import android.util.Pair;

public class LruTtlCache implements Cache {

    public final LruCache cache;
    public final long ttlMillis;

    public LruTtlCache(long ttlMillis, int cacheLimit) {
        if (ttlMillis < 0) {
            throw new IllegalArgumentException("TTL should be greater than 0");
        }

        if (cacheLimit <= 0) {
            throw new IllegalArgumentException("Limit should be greater than 0");
        }

        // With LruCache's default sizeOf of 1, cacheLimit is a count of entries.
        cache = new LruCache(cacheLimit);
        this.ttlMillis = ttlMillis;
    }

    @Override
    public void put(String key, Object object) {
        cache.put(key, new Pair<>(object, System.currentTimeMillis()));
    }

    @Override
    public Object get(String key) {
        // Holding the LruCache's lock keeps the lookup, expiry check and removal together as one
        // step.
        synchronized (cache) {
            Pair pair = (Pair) cache.get(key);

            if (pair != null) {
                // Expired once put time plus ttlMillis reaches now; a ttl of 0 expires each entry
                // at its first read.
                if ((Long)pair.second + ttlMillis <= System.currentTimeMillis()) {
                    cache.remove(key);
                    return null;
                }

                return pair.first;
            }
        }

        return null;
    }

    @Override
    public void clear() {
        cache.evictAll();
    }
}
