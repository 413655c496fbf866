/*
 * ModelException subtype that is built only from a message and a cause.
 */
package ru.norlavia.android.app.model.exception;

public class TemporaryUnavailableException extends ModelException {

    public TemporaryUnavailableException(String message, Throwable cause) {
        super(message, cause);
    }

}
