/*
 * ModelException subtype with no state of its own, built from a cause, optionally with a message.
 */
package ru.norlavia.android.app.model.exception;

public class ConflictException extends ModelException {

    public ConflictException(Throwable cause) {
        super(cause);
    }

    public ConflictException(String message, Throwable cause) {
        super(message, cause);
    }

}
