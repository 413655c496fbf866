/*
 * Caches one value in a single file through a cache2.FileCache store, using the file's
 * modification time as the moment the value was stored. All methods synchronize on the instance
 * and log I/O failures instead of throwing.
 */
package cache;

import android.util.Log;

import java.io.File;
import java.io.IOException;

import cache2.FileCache;
import cache2.Cache;

public class FileValueCache implements ValueCache {

    public static final String TAG = FileValueCache.class.getName();

    public final long ttlMillis;
    public final File file;

    public final Cache store;

    public FileValueCache(File backingFile, long ttlMillis, boolean compressed) {
        this.ttlMillis = ttlMillis;
        this.file = backingFile;

        store = new FileCache(backingFile, compressed);
    }

    @Override
    public synchronized Object get() {
        try {
            // Expired once now reaches lastModified plus ttlMillis; a cleared file is stamped 0,
            // so it stays expired until the next put.
            if (System.currentTimeMillis() >= file.lastModified() + ttlMillis) {
                clear();
            }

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
            // Stamping after the write starts the TTL from this put.
            file.setLastModified(System.currentTimeMillis());
        } catch (IOException ex) {
            Log.e(TAG, "Unable to write into cache", ex);
        }
    }

    @Override
    public synchronized void clear() {
        try {
            store.write(null);
            file.setLastModified(0);
        } catch (IOException ex) {
            Log.e(TAG, "Unable to read from cache", ex);
        }
    }

}
