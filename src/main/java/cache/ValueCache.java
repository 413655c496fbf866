/*
 * Contract for a cache holding one value, with get, put and clear.
 */
package cache;

public interface ValueCache {

    Object get();

    void put(Object value);

    void clear();
}
