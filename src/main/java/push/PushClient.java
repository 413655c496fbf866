package push;

import ru.norlavia.android.app.model.exception.ModelException;

/**
 * The device's push registration with the site: obtains the push token from the push service and registers it
 * for the current session (user or anonymous ring).
 */
public interface PushClient {

    /**
     * Whether this client's push service runs on the device.
     */
    boolean isAvailable();

    /**
     * Whether a token is known.
     */
    boolean isInitialized();

    /**
     * Obtains the token from the push service and registers it.
     */
    void initialize() throws ModelException;

    /**
     * Takes the token the push service handed over and registers it.
     */
    void initializeWithToken(String token) throws ModelException;

    void register() throws ModelException;

    void unregister() throws ModelException;

    /**
     * Takes a token the site sent (a "sync" push) and registers it when it differs from the known one.
     */
    void updateToken(String token) throws ModelException;

    /**
     * Tells the site that the push with this id was received.
     */
    void confirmReception(String pushId) throws ModelException;

    /**
     * The known token, or null.
     */
    String getToken();
}
