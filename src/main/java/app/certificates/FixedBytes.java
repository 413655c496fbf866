package app.certificates;

import java.util.Arrays;

/**
 * A BaseBytes implementation backed by a byte array.
 * <p>
 * Only the first 25 bytes are handed to the base class.
 */
public final class FixedBytes extends BaseBytes {
    public final byte[] bytes;

    public FixedBytes(byte[] bytes) {
        // copyOfRange zero-pads arrays shorter than 25 bytes. getBytes still returns the full
        // array passed in, not a copy.
        super(Arrays.copyOfRange(bytes, 0, 25));
        this.bytes = bytes;
    }

    @Override
    public final byte[] getBytes() {
        return bytes;
    }
}
