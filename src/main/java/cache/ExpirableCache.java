/*
 * Contract for a single-value cache whose lifetime can be extended and checked.
 */
package cache;

public interface ExpirableCache {

    Object get();

    void put(Object value);

    void extendLifetime();

    void clear();

    boolean isValid();
}
