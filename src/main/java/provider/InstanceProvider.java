/*
 * A Future that returns the value given at construction on every get, null included.
 */
package provider;

public class InstanceProvider<T> implements Future<T> {
    public final T value;

    public InstanceProvider(T t) {
        this.value = t;
    }

    @Override
    public T get() {
        return this.value;
    }
}
