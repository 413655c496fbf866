package filestore;

import java.io.IOException;

/**
 * Single-value store. FileObjectStore treats write(null) as removal and returns null when nothing is
 * readable.
 */
public interface ObjectStore {

    Object read() throws IOException;

    void write(Object data) throws IOException;

}
