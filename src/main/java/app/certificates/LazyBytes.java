/*
 * Computes a subclass's bytes on the first request and holds them only weakly, so after garbage
 * collection getBytes computes them again.
 */
package app.certificates;

import java.lang.ref.WeakReference;

/**
 * A BaseBytes implementation that lazily computes the bytes and caches them weakly.
 */
public abstract class LazyBytes extends BaseBytes {
    public static final WeakReference EMPTY_REF = new WeakReference<>(null);
    /**
     * Starts empty, so the first get returns null and triggers computeBytes.
     */
    public WeakReference cachedBytes = EMPTY_REF;

    public LazyBytes(byte[] hashBytes) {
        super(hashBytes);
    }

    @Override
    public final byte[] getBytes() {
        // The lock makes concurrent callers share one computed array while it stays reachable.
        synchronized (this) {
            byte[] bytes = (byte[]) cachedBytes.get();
            if (bytes == null) {
                bytes = computeBytes();
                cachedBytes = new WeakReference<>(bytes);
            }
            return bytes;
        }
    }

    public abstract byte[] computeBytes();
}
