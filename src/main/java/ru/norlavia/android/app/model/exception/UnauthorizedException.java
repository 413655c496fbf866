/*
 * ModelException subtype that is built only from a message and a cause.
 */
package ru.norlavia.android.app.model.exception;

public class UnauthorizedException extends ModelException {

    public UnauthorizedException(String message, Throwable cause) {
        super(message, cause);
    }

}
