/*
 * Stores each key's object in its own file inside one directory, serialized through a
 * cache2.FileCache built per file and named by the MD5 hash of the key. A file's modification time
 * is the entry's timestamp: get uses it for the TTL check and trim uses it to delete the oldest
 * files first. Each put writes, stamps the time and then trims, so the count and size limits are
 * enforced after every write. I/O failures are logged and put or get simply stores or returns
 * nothing.
 */
package cache;

import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Comparator;

import files.FileUtils;

public class FileCache implements Cache {

    /**
     * Orders files oldest first by lastModified, returning -1, 0 or 1 from a comparison of the two
     * times rather than from their difference.
     */
    public static final Comparator MODIFIED_ORDER = new Comparator() {

        @Override
        public int compare(Object left, Object right) {
            return compareFiles((File) left, (File) right);
        }

        public int compareFiles(File left, File right) {
            return compareTimes(left.lastModified(), right.lastModified());
        }

        public final int compareTimes(long leftTime, long rightTime) {
            if (leftTime < rightTime) {
                return -1;
            } else if (leftTime == rightTime) {
                return 0;
            } else {
                return 1;
            }
        }
    };

    public final File directory;
    public final long ttlMillis;
    public final long maxSizeBytes;

    public final int maxFiles;
    public final boolean compressed;

    public FileCache(File directory, long ttlMillis, long maxSizeBytes, int maxFiles, boolean compressed) {
        // A missing directory is accepted here; ensureDirectory creates it on the first put.
        if (directory.exists() && !directory.isDirectory()) {
            throw new IllegalArgumentException("Not a directory");
        }

        if (ttlMillis < 0) {
            throw new IllegalArgumentException("Negative ttl");
        }

        if (maxSizeBytes < 0) {
            throw new IllegalArgumentException("Negative size number");
        }

        // Zero limits are allowed; with maxFiles 0, trim deletes every file, including the one
        // just written.
        if (maxFiles < 0) {
            throw new IllegalArgumentException("Negative number limit");
        }

        this.directory = directory;
        this.ttlMillis = ttlMillis;
        this.maxSizeBytes = maxSizeBytes;
        this.maxFiles = maxFiles;
        this.compressed = compressed;
    }

    @Override
    public void put(String key, Object object) {
        try {
            ensureDirectory();

            final File file = new File(directory, fileNameFor(key));
            new cache2.FileCache(file, compressed).write(object);

            // This time is the entry's timestamp, read back by get for expiry and by trim for age
            // order.
            file.setLastModified(System.currentTimeMillis());

            // Trimming after the write counts the new file toward the limits; as the newest file
            // it is deleted last.
            trim();
        } catch (IOException ex) {
            Log.e(FileCache.class.getSimpleName(), "Unable to store data with key " + key);
        }
    }

    @Override
    public Object get(String key) {
        try {
            final File file = new File(directory, fileNameFor(key));

            if (file.exists() && file.canRead()) {
                // Fresh while now is before lastModified plus ttlMillis; e.g. with ttl 60000 and a
                // file stamped at 1000, it is served until 60999 and deleted from 61000 on.
                if (System.currentTimeMillis() < file.lastModified() + ttlMillis) {
                    return new cache2.FileCache(file, compressed).read();
                } else {
                    FileUtils.delete(file);
                }
            }
        } catch (IOException ex) {
            Log.e(FileCache.class.getSimpleName(), "Unable to restore data with key " + key);
        }

        // Null stands for a missing, unreadable, expired or unreadable-by-error entry alike.
        return null;
    }

    @Override
    public void clear() {
        // Only the directory's direct entries are passed to FileUtils.delete; the directory itself
        // stays.
        if (!directory.exists() || !directory.isDirectory()) {
            return;
        }

        File[] files = directory.listFiles();
        if (files == null) {
            return;
        }

        for (File file : files) {
            FileUtils.delete(file);
        }
    }

    /**
     * Throws IOException when the directory cannot be written, which put catches and logs.
     */
    public final void ensureDirectory() throws IOException {
        if (!directory.exists()) {
            FileUtils.mkdirs(directory);
        }

        if (!directory.canWrite()) {
            throw new IOException("Directory is not writable");
        }
    }

    // File names are the hex MD5 hash of the key
    public final String fileNameFor(String key) throws IOException {
        // This exception is not caught by put or get, so a null key reaches their caller.
        if (key == null) {
            throw new IllegalArgumentException("Null key is not allowed");
        }

        try {
            final byte[] hash = MessageDigest.getInstance("MD5").digest(key.getBytes("UTF-8"));
            // Signum 1 keeps the number positive; toString(16) drops leading zeros, so a name can
            // be shorter than 32 characters but each key still maps to exactly one name.
            final BigInteger number = new BigInteger(1, hash);
            return number.toString(16);
        } catch (NoSuchAlgorithmException | UnsupportedEncodingException ex) {
            // Both checked exceptions become IOException so put and get handle them with their
            // other I/O failures.
            throw new IOException("Unable to generate file name", ex);
        }
    }

    // Removes the oldest files until both the file count and total size limits are met
    public final void trim() {
        final String[] files = directory.list();
        final int nFiles = files == null ? 0 : files.length;
        // Count phase: e.g. maxFiles 10 with 13 files sorts them and deletes the 3 oldest.
        if (nFiles > maxFiles) {
            File[] sorted = directory.listFiles();
            if (sorted != null && sorted.length > 0) {
                Arrays.sort(sorted, MODIFIED_ORDER);

                for (int i = 0; i < sorted.length - maxFiles; ++i) {
                    FileUtils.delete(sorted[i]);
                }
            }
        }

        // Size phase runs after the count phase, on whatever files remain.
        long size = FileUtils.size(directory);
        // Deletes oldest files, subtracting each size, until the total drops below maxSizeBytes;
        // e.g. limit 100 with files of 40, 30 and 50 bytes (oldest first, 120 total) deletes only
        // the first, leaving 80.
        if (size > maxSizeBytes) {
            File[] sorted = directory.listFiles();
            if (sorted != null && sorted.length > 0) {
                Arrays.sort(sorted, MODIFIED_ORDER);

                for (File f : sorted) {
                    size -= FileUtils.size(f);
                    FileUtils.delete(f);

                    if (size < maxSizeBytes) {
                        break;
                    }
                }
            }

        }
    }
}
