/*
 * A Future whose get never returns. Each call throws the stored exception, checked or not, through
 * sneakyThrow's cast, which erasure leaves unchecked, so the original exception propagates
 * unchanged.
 */
package provider;

public class FailingProvider<T> implements Future<T> {
    public final Exception exception;

    public FailingProvider(Exception exception) {
        this.exception = exception;
    }

    @Override
    public T get() {
        throw FailingProvider.<RuntimeException>sneakyThrow(this.exception);
    }

    // Rethrows a checked exception without declaring it.
    private static <E extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws E {
        throw (E) thrown;
    }
}
