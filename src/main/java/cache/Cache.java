/*
 * Contract for key-value caches with put, get by key and clear.
 */
package cache;

public interface Cache {


    void put(String key, Object object);

    Object get(String key);

    void clear();
}
