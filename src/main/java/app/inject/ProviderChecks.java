package app.inject;

public abstract class ProviderChecks
{
    public static void requireSet(Object field, Class componentClass)
    {
        if (field == null) {
            throw new IllegalStateException(
                    componentClass.getCanonicalName() + " must be set");
        }
    }
    public static Object requireNonNull(Object object)
    {
        // getClass() throws NullPointerException for null, so this rejects null with no custom
        // message.
        object.getClass();
        return object;
    }

    /**
     * Null becomes a NullPointerException; any other object comes back unchanged.
     */
    public static Object checkNotNullReturn(Object object)
    {
        if (object == null) {
            throw new NullPointerException(
                    "Cannot return null from a non-@Nullable @Provides method");
        }

        return object;
    }
}
