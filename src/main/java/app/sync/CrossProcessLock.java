package app.sync;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;

/**
 * {@code CrossProcessLock} is an exclusive file lock for critical sections between processes
 * running concurrently on the same machine.
 * <p>
 * {@link #open(Context, String)} logs failures and returns {@code null} instead of throwing
 * I/O errors, {@link Error}s and {@link OverlappingFileLockException}.
 * <p>
 * {@link #close()} logs and ignores I/O errors.
 */
public class CrossProcessLock {

    public final FileChannel channel;
    public final FileLock lock;

    public CrossProcessLock(FileChannel channel, FileLock lock) {
        this.channel = channel;
        this.lock = lock;
    }

    /**
     * Blocks until no other process holds the lock on this file in the app's files directory,
     * creating the file if absent. Callers must handle a null return.
     */
    public static CrossProcessLock open(Context context, String lockName) {
        FileChannel channel = null;
        FileLock lock = null;

        try {
            File file = new File(context.getFilesDir(), lockName);
            channel = new RandomAccessFile(file, "rw").getChannel();
            // OverlappingFileLockException here means this process already holds a lock on the
            // file, so the lock does not keep threads of one process apart.
            lock = channel.lock();
            return new CrossProcessLock(channel, lock);
        }
        catch (IOException | Error | OverlappingFileLockException e) {
            Log.e("CrossProcessLock", "encountered error while creating and acquiring the lock, ignoring", e);

            // lock is non-null only once acquisition succeeded, so this releases just what was
            // taken before the channel is closed.
            if (lock != null) {
                try {
                    lock.release();
                }
                catch (IOException e1) {
                    // ignored
                }
            }

            if (channel != null) {
                try {
                    channel.close();
                }
                catch (IOException e1) {
                    // ignored
                }
            }

            return null;
        }
    }

    public void close() {
        try {
            lock.release();
            channel.close();
        }
        catch (IOException e) {
            Log.e("CrossProcessLock", "encountered error while releasing, ignoring", e);
        }
    }

}
