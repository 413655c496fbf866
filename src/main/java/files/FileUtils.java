package files;

import android.util.Log;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;

/**
 * File helpers of the cache classes.
 */
public abstract class FileUtils {

    public static final String TAG = FileUtils.class.getSimpleName();

    /**
     * Deletes a file, or a directory with everything in it. A failure is logged, not thrown.
     */
    public static boolean delete(File file) {
        if (file.isDirectory()) {
            File[] children = file.listFiles();
            if (children != null) {
                for (File child : children) {
                    delete(child);
                }
            }
        }
        boolean deleted = file.delete() || !file.exists();
        if (!deleted) {
            Log.w(TAG, "Unable to delete " + file.getAbsolutePath());
        }
        return deleted;
    }

    public static void mkdirs(File dir) throws IOException {
        if (!dir.mkdirs() && !dir.isDirectory()) {
            throw new IOException("Unable to create directory " + dir.getAbsolutePath());
        }
    }

    /**
     * Size in bytes of a file, or of all files under a directory.
     */
    public static long size(File file) {
        if (file.isDirectory()) {
            long total = 0;
            File[] children = file.listFiles();
            if (children != null) {
                for (File child : children) {
                    total += size(child);
                }
            }
            return total;
        }
        return file.length();
    }

    /**
     * Closes quietly; a null stream is skipped.
     */
    public static void close(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                Log.w(TAG, "Unable to close", e);
            }
        }
    }
}
