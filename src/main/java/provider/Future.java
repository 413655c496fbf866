package provider;

/**
 * Result of a load: get() returns the loaded value or throws the exception the load failed with.
 */
public interface Future<T> {

    T get() throws Exception;
}
