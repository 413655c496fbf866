package callback;

/**
 * Receives the value a background task produced, on the main thread.
 */
public interface ResultCallback {

    void onResult(Object value);
}
