package app.inject;

/**
 * Memoizing provider: the wrapped provider is asked for its value only once, and that same
 * value is returned on every later call.
 */
public final class ScopedProvider implements ValueProvider
{
    /**
     * Sentinel object that no provider can return, so a null result is cached like any other value
     * and still counts as set.
     */
    public static final Object UNINITIALIZED = new Object();

    public volatile ValueProvider provider;
    public volatile Object value = UNINITIALIZED;

    public ScopedProvider(ValueProvider provider)
    {
        this.provider = provider;
    }

    /**
     * Returns {@code provider} if it is already a {@link ScopedProvider} or wraps it in one
     * otherwise.
     */
    public static ValueProvider of(ValueProvider provider)
    {
        if (ProviderChecks.checkNotNull(provider) instanceof ScopedProvider ) {
            return provider;
        }
        else {
            return new ScopedProvider(provider);
        }
    }

    @Override
    public Object get()
    {
        // The volatile field is read once, so after the value is set, calls take no lock.
        Object result = value;
        if (result == UNINITIALIZED) {
            // NOTE: A scoped provider may be called recursively in a dependency cycle. Thus,
            // synchronization must be reentrant, hence the `synchronized` keyword here.
            synchronized (this) {
                result = value;
                if (result == UNINITIALIZED) {
                    // provider.get() can call back into get() on this same thread through a
                    // dependency cycle and store a value before it returns.
                    result = provider.get();
                    // If a nested call already stored a value, that value is kept only when it is
                    // the same object; otherwise this throws.
                    value = checkReentrant(value, result);
                    // the value is cached now, so the provider is no longer needed
                    provider = null;
                }
            }
        }
        return result;
    }

    /** Throws a {@link IllegalStateException} if {@code current} and {@code newValue} mismatch. */
    private static Object checkReentrant(Object current, Object newValue)
    {
        // The first result is still UNINITIALIZED when no nested call stored anything, so the new
        // value is accepted.
        if (current != UNINITIALIZED && current != newValue) {
            throw new IllegalStateException(
                    "Scoped provider was invoked recursively returning different results: "
                            + current + " & " + newValue + ". This is likely due to a circular "
                            + "dependency.");
        }
        return newValue;
    }
}
