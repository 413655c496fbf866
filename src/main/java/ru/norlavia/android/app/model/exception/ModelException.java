/*
 * Abstract base for the exception types under this package, holding a mutable extras map that
 * toString appends after the standard message.
 */
package ru.norlavia.android.app.model.exception;

import java.util.HashMap;
import java.util.Map;

/**
 * This stands for any exception that happens within the app model. Might contain extras describing
 * the exception.
 */
public abstract class ModelException extends Exception {

    /**
     * Starts empty and is never replaced; entries are added by whoever holds the exception.
     */
    public final Map<String, Object> extras = new HashMap<>();

    public ModelException() {
        super();
    }

    public ModelException(String message) {
        super(message);
    }

    public ModelException(String message, Throwable cause) {
        super(message, cause);
    }

    public ModelException(Throwable cause) {
        super(cause);
    }

    /**
     * Gives " {}" for an empty map, otherwise " {k: v, }" style text where each entry is followed
     * by a comma and a space; entry order follows HashMap iteration, which is unspecified.
     */
    public final String describeExtras() {
        StringBuilder sb = new StringBuilder(" {");
        for (Map.Entry<String, Object> e : extras.entrySet()) {
            sb.append(e.getKey()).append(": ").append(e.getValue()).append(", ");
        }
        sb.append("}");
        return sb.toString();
    }

    @Override
    public String toString() {
        return super.toString() + describeExtras();
    }
}
