/*
 * Keeps one Java-serialized object in a file, optionally gzip-compressed, and reports an absent
 * file as null. Both public methods are synchronized on the instance, so reads and writes through
 * one FileCache do not interleave. A file must be read with the same compressed setting it was
 * written with, or the header check in createInputStream throws.
 */
package cache2;

import android.util.Log;

import files.FileUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public class FileCache implements Cache {

    public static final String TAG = "k.a";

    public final File file;
    public final boolean compressed;

    public FileCache(File file, boolean compressed) {
        this.file = file;
        this.compressed = compressed;
    }

    @Override
    public synchronized Object read() throws IOException {
        if (file.exists()) {
            final ObjectInputStream stream = createInputStream();
            // Only readObject is guarded. An IOException from opening the file or reading its
            // headers reaches the caller, while any failure during readObject is logged and read
            // returns null.
            try {
                return stream.readObject();
            } catch (ClassCastException e) {
                Log.e(TAG, "Unable to cast", e);
            } catch (Exception e) {
                Log.e(TAG, "Unable to restore", e);
            } finally {
                FileUtils.close(stream);
            }
        }
        return null;
    }

    @Override
    public synchronized void write(Object data) throws IOException {
        final File parent = file.getParentFile();
        // A path with no parent, such as a bare relative name, throws before anything is written
        // or deleted.
        if (parent == null) {
            throw new IOException("Parent has no file " + file.getAbsolutePath());
        } else if (!parent.exists()) {
            FileUtils.mkdirs(parent);
        }

        // Writing null removes the cached file
        if (data == null) {
            if (file.exists()) {
                FileUtils.delete(file);
            }
        } else {
            // An exception from writeObject reaches the caller after the stream is closed in
            // finally.
            final ObjectOutputStream stream = createOutputStream();
            try {
                stream.writeObject(data);
            } finally {
                FileUtils.close(stream);
            }
        }
    }

    private ObjectInputStream createInputStream() throws IOException {
        InputStream stream = new FileInputStream(file);
        try {
            if (compressed) {
                // The buffer sits under the gzip layer, between it and the file.
                stream = new GZIPInputStream(new BufferedInputStream(stream));
            } else {
                stream = new BufferedInputStream(stream);
            }
            return new ObjectInputStream(stream);
        } catch (IOException e) {
            // A bad header leaves the file open unless it is closed here
            FileUtils.close(stream);
            throw e;
        }
    }

    private ObjectOutputStream createOutputStream() throws IOException {
        OutputStream stream = new FileOutputStream(file);
        if (compressed) {
            stream = new GZIPOutputStream(new BufferedOutputStream(stream));
        } else {
            stream = new BufferedOutputStream(stream);
        }
        return new ObjectOutputStream(stream);
    }

}
