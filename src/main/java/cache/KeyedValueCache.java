/*
 * Adapts a keyed Cache into a single-value cache by forwarding every call with one fixed key.
 */
package cache;

public class KeyedValueCache implements ValueCache {

    public final Cache delegate;
    public final String key;

    public KeyedValueCache(Cache delegate, String key) {
        this.delegate = delegate;
        this.key = key;
    }

    @Override
    public Object get() {
        return delegate.get(key);
    }

    @Override
    public void put(Object value) {
        delegate.put(key, value);
    }

    @Override
    public void clear() {
        // Clearing is a put of null under the key; the delegate decides what storing null means.
        delegate.put(key, null);
    }

}
