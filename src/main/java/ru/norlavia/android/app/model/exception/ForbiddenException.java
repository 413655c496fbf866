/*
 * ModelException subtype with no state of its own, built from a cause, optionally with a message.
 */
package ru.norlavia.android.app.model.exception;

public class ForbiddenException extends ModelException {

    public ForbiddenException(String message, Throwable cause) {
        super(message, cause);
    }

    public ForbiddenException(Throwable cause) {
        super(cause);
    }

}
