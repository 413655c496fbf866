/*
 * ModelException subtype that is built only from a message and a cause.
 */
package ru.norlavia.android.app.model.exception;

public class NotAllowedException extends ModelException {

    public NotAllowedException(String message, Throwable cause) {
        super(message, cause);
    }

}
