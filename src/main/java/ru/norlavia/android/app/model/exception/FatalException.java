/*
 * ModelException subtype with no state of its own, built from a cause, optionally with a message.
 */
package ru.norlavia.android.app.model.exception;

public class FatalException extends ModelException {

    public FatalException(Throwable cause) {
        super(cause);
    }

    public FatalException(String message, Throwable cause) {
        super(message, cause);
    }

}
