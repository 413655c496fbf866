package app.certificates;

import android.util.Log;

/**
 * Represents the outcome of a certificate validation.
 */
public class ValidationResult {
    /**
     * Shared success instance. successAt always creates a new one instead.
     */
    public static final ValidationResult SUCCESS = new ValidationResult(true, 3, 1, null, null, -1L);
    public final boolean success;
    public final int errorCode;
    public final Throwable cause;
    public final String message;

    public ValidationResult(boolean success, int errorCode, int verboseLevel, String message, Throwable cause, long durationMillis) {
        this.success = success;
        this.errorCode = errorCode;
        this.message = message;
        this.cause = cause;
    }

    public String getMessage() {
        return message;
    }

    /**
     * Logs only failures, and only when the tag is loggable at Log.DEBUG (3). A subclass's
     * getMessage, which may compute the text, runs only then.
     */
    public final void logResult() {
        if (!success) {
            if (Log.isLoggable("GoogleCertificatesRslt", Log.DEBUG)) {
                if (cause != null) {
                    Log.d("GoogleCertificatesRslt", getMessage(), cause);
                }
                else {
                    Log.d("GoogleCertificatesRslt", getMessage());
                }
            }
        }
    }

    /**
     * Returns the shared ValidationResult that represents a successful validation.
     */
    public static ValidationResult getSuccessResult() {
        return SUCCESS;
    }

    /**
     * Returns a new ValidationResult that represents a failed validation.
     *
     * @param errorMessage a human-readable message describing the cause of the failure.
     */
    public static ValidationResult failed(String errorMessage) {
        // Failure defaults are error code 1 and level 5, the same as failedWithCause.
        return new ValidationResult(false, 1, 5, errorMessage, null, -1);
    }

    /**
     * Returns a new ValidationResult that represents a failed validation.
     *
     * @param message a human-readable message describing the cause of the failure.
     * @param cause   the exception that caused validation to fail.
     */
    public static ValidationResult failedWithCause(String message, Throwable cause) {
        return new ValidationResult(false, 1, 5, message, cause, -1);
    }

    /**
     * Returns a new ValidationResult that represents a successful validation with a null message and null cause.
     *
     * @param errorCode      the result code.
     * @param durationMillis the duration stored with the result.
     */
    public static ValidationResult successAt(int errorCode, long durationMillis) {
        // Unlike SUCCESS, this result carries the caller's code.
        return new ValidationResult(true, errorCode, 1, null, null, durationMillis);
    }

    /**
     * Returns a new ValidationResult that represents a failed validation.
     *
     * @param errorCode    the result code.
     * @param verboseLevel the verbosity level of the result.
     * @param errorMessage human-readable description of the failure cause, may be null.
     * @param cause        the exception that caused validation to fail, may be null.
     */
    public static ValidationResult failedWith(int errorCode, int verboseLevel, String errorMessage, Throwable cause) {
        // Both errorMessage and cause may be null. logResult then logs without a throwable.
        return new ValidationResult(false, errorCode, verboseLevel, errorMessage, cause, -1);
    }

    /**
     * Always builds a generic failed result; the given values are ignored.
     */
    public ValidationResult(boolean success, int errorCode, int verboseLevel, String message, Throwable cause, long durationMillis, byte[] marker) {
        this(false, 1, 5, null, null, -1L);
    }
}
