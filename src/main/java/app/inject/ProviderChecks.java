/*
 * Static guards. A null builder field raises IllegalStateException naming the class, and a null
 * object raises NullPointerException. The two null checks otherwise return the object unchanged.
 */
package app.inject;

public abstract class ProviderChecks
{
    public static void checkBuilderRequirement(Object field, Class componentClass)
    {
        if (field == null) {
            throw new IllegalStateException(
                    componentClass.getCanonicalName() + " must be set");
        }
    }
    public static Object checkNotNull(Object object)
    {
        // Calling getClass() dereferences the argument, so null throws a NullPointerException with
        // no message.
        object.getClass();
        return object;
    }

    public static Object checkNotNullFromProvides(Object object)
    {
        if (object == null) {
            throw new NullPointerException(
                    "Cannot return null from a non-@Nullable @Provides method");
        }

        return object;
    }
}
