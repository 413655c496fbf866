package ru.norlavia.android.app.model.exception;

/**
 * The requested data does not exist (HTTP 404, or a load that yields nothing).
 */
public class NotFoundException extends ModelException {

    public NotFoundException(String message) {
        super(message);
    }

    public NotFoundException(String message, Throwable cause) {
        super(message, cause);
    }

}
