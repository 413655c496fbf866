package cache;

/**
 * Two caches kept in step; writes, extensions and clears go to primary first, then secondary.
 */
public class TieredCache implements ExpirableCache {

    public final ExpirableCache primary;
    public final ExpirableCache secondary;

    public TieredCache(ExpirableCache primary, ExpirableCache secondary) {
        this.primary = primary;
        this.secondary = secondary;
    }

    @Override
    public synchronized Object get() {
        Object value = primary.get();
        if (value == null) {
            // Falls back to the secondary cache and copies its value into the primary one, which
            // starts a fresh lifetime, only while the secondary's own lifetime lasts
            value = secondary.get();
            if (secondary.isValid()) {
                primary.put(value);
            }
        }

        return value;
    }

    @Override
    public synchronized void put(Object value) {
        primary.put(value);
        secondary.put(value);
    }

    @Override
    public synchronized void extendLifetime() {
        primary.extendLifetime();
        secondary.extendLifetime();
    }

    @Override
    public synchronized void clear() {
        primary.clear();
        secondary.clear();
    }

    @Override
    public synchronized boolean isValid() {
        // Valid while either tier is still within its lifetime.
        return primary.isValid() || secondary.isValid();
    }

}
