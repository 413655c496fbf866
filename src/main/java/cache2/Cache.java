/*
 * Stores one object and returns it later, failing with IOException.
 */
package cache2;

import java.io.IOException;

public interface Cache {

    Object read() throws IOException;

    void write(Object data) throws IOException;

}
