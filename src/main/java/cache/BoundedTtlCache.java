/*
 * Keeps a size-capped, time-limited key-value map saved as one object through a cache2.FileCache
 * store. Each synchronized operation reads the whole map from the backing file, changes it and
 * writes it back, so the file holds the state between calls. Read and write failures are logged
 * and swallowed, and reads fall back to an empty map.
 */
package cache;

import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.util.HashMap;


public class BoundedTtlCache implements Cache {

    public static final String TAG = BoundedTtlCache.class.getName();

    public final long ttlMillis;
    public final int maxEntries;
    
    public final cache2.Cache store;

    public BoundedTtlCache(File backingFile, long ttlMillis, int maxEntries, boolean compressed) {
        if (ttlMillis < 0) {
            throw new IllegalArgumentException("TTL should be greater than 0");
        }

        if (maxEntries < 0) {
            throw new IllegalArgumentException("Limit should be greater than 0");
        }

        this.ttlMillis = ttlMillis;
        this.maxEntries = maxEntries;
        this.store = new cache2.FileCache(backingFile, compressed);
    }

    @Override
    public synchronized void put(String key, Object object) {
        CacheMap map = readMap();

        // A full map is emptied entirely rather than losing one entry; e.g. with maxEntries 3 and
        // three entries stored, putting a fourth leaves only the new one.
        if (map.size() >= maxEntries) {
            map.clear();
        }

        long now = System.currentTimeMillis();
        map.put(key, new CacheEntry(object, now));
        writeMap(map);
    }

    @Override
    public synchronized Object get(String key) {
        CacheMap map = readMap();

        if (!map.containsKey(key)) {
            return null;
        }

        CacheEntry entry = map.get(key);
        if (entry == null) {
            return null;
        }

        // An entry expires once storedAt plus ttlMillis reaches now, so a ttl of 0 expires every
        // entry at its first read; the removal is written back at once.
        if (entry.storedAt + ttlMillis <= System.currentTimeMillis()) {
            map.remove(key);
            writeMap(map);
            return null;
        }

        return entry.value;
    }    
    
    @Override
    public synchronized void clear() {
        // Writing null means the next readMap falls back to a new empty map.
        writeMap(null);
    }

    public final CacheMap readMap() {
        CacheMap map =  null;

        try {
            map = (CacheMap) store.read();
        } catch (IOException ex) {
            Log.e(TAG, "Unable to read from storage", ex);
        }

        // A failed read and a null from the store both give a new empty map, so callers never get
        // null.
        return map == null ? new CacheMap() : map;
    }

    /**
     * Failures are only logged, so the changed map is not stored and the next read returns the
     * earlier contents.
     */
    public final void writeMap(CacheMap map) {
        try {
            store.write(map);
        } catch (IOException ex) {
            Log.e(TAG, "Unable to write into storage", ex);
        }
    }
    
    public static final class CacheMap extends HashMap<String, CacheEntry> {}

    /**
     * storedAt is the put time in milliseconds, compared against ttlMillis in get.
     */
    public static final class CacheEntry implements Serializable {

        public final Object value;
        public final Long storedAt;

        public CacheEntry(Object value, Long storedAt) {
            this.value = value;
            this.storedAt = storedAt;
        }

    }
}
