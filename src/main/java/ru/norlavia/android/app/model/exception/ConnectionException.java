/*
 * ModelException subtype that carries a retryable flag: the two constructors taking that flag copy
 * it, and the two without it set it to false.
 */
package ru.norlavia.android.app.model.exception;

/**
 * Thrown when communication with the model fails.
 */
public class ConnectionException extends ModelException {

    /**
     * Final, so it is fixed once the constructor sets it and cannot change afterwards.
     */
    public final boolean retryable;

    public ConnectionException(Throwable cause) {
        super(cause);
        retryable = false;
    }

    public ConnectionException(Throwable cause, boolean retryable) {
        super(cause);
        this.retryable = retryable;
    }

    public ConnectionException(String message, Throwable cause) {
        super(message, cause);
        retryable = false;
    }

    public ConnectionException(String message, Throwable cause, boolean retryable) {
        super(message, cause);
        this.retryable = retryable;
    }
}
