/*
 * A failed validation result whose message is produced by calling the stored Callable on every
 * getMessage call; any exception it throws is rethrown inside a RuntimeException.
 */
package app.certificates;

import java.util.concurrent.Callable;

public final class CallableResult extends ValidationResult {
    public final Callable callable;

    public CallableResult(Callable callable, byte[] marker) {
        super(false, 1, 5, null, null, -1L, null);
        this.callable = callable;
    }

    @Override
    public final String getMessage() {
        try {
            return (String) callable.call();
        }
        catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
