/*
 * Caches one value in a single file through a cache2.FileCache store and judges its freshness from
 * the file's modification time. A put marks the value fresh under ttlMillis, while extendLifetime
 * only re-stamps the file and marks it stale, so isValid then uses staleTtlMillis. get ignores
 * age, so callers pair it with isValid. I/O and timestamp failures are logged rather than thrown.
 */
package cache;

import android.util.Log;

import java.io.File;
import java.io.IOException;

import cache2.FileCache;
import cache2.Cache;

public class StaleAwareFileCache implements ExpirableCache {

    public static final String TAG = StaleAwareFileCache.class.getSimpleName();

    public final long ttlMillis;
    public final long staleTtlMillis;
    /**
     * Kept in memory only; a new instance starts not stale whatever the file's history.
     */
    public boolean stale = false;
    public final File file;

    public final Cache store;

    public StaleAwareFileCache(File backingFile, long ttlMillis, long staleTtlMillis, boolean compressed) {
        this.ttlMillis = ttlMillis;
        this.staleTtlMillis = staleTtlMillis;
        this.file = backingFile;

        store = new FileCache(backingFile, compressed);
    }

    public static long now() {
        return System.currentTimeMillis();
    }

    @Override
    public synchronized Object get() {
        try {
            return store.read();
        } catch (IOException ex) {
            Log.e(TAG, "Unable to read from cache", ex);
            return null;
        }
    }

    @Override
    public synchronized void put(Object value) {
        try {
            store.write(value);
            // A failed timestamp update becomes an IOException so it is logged; the value is
            // already written and stale keeps its earlier state.
            if (!file.setLastModified(now())) {
                throw new IOException("Unable to set last modified time");
            }
            stale = false;
        } catch (IOException ex) {
            Log.e(TAG, "Unable to write into cache", ex);
        }
    }

    @Override
    public synchronized void extendLifetime() {
        try {
            if (!file.setLastModified(now())) {
                throw new IOException("Unable to set last modified time");
            }

            // The clock restarts without rewriting the value, and isValid switches to
            // staleTtlMillis.
            stale = true;
        } catch (IOException ex) {
            Log.e(TAG, "Unable to write to cache", ex);
        }

    }

    @Override
    public synchronized void clear() {
        try {
            store.write(null);
            // Stamping 0 dates the file to the epoch, so isValid is false unless the TTL in use
            // exceeds the current epoch milliseconds.
            if (!file.setLastModified(0)) {
                throw new IOException("Unable to set last modified time");
            }
            stale = false;
        } catch (IOException ex) {
            Log.e(TAG, "Unable to write to cache", ex);
        }
    }

    @Override
    public synchronized boolean isValid() {
        // E.g. ttl 60000 and staleTtl 300000: after extendLifetime at time t, isValid holds until
        // t plus 300000.
        final long validTtl = stale ? staleTtlMillis : ttlMillis;
        return now() < file.lastModified() + validTtl;
    }
}
