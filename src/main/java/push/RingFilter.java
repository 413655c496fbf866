package push;

import java.util.Arrays;

import ru.norlavia.android.app.model.exception.ModelException;

/**
 * Puts the push client's calls in one line (the workers, the push services and the notification handler call it
 * from different threads) and filters out confirmations of a push that was already confirmed: the ids of the last
 * confirmed pushes are kept in a ring of {@link #SIZE} entries.
 */
public class RingFilter implements PushClient {

    public static final int SIZE = 32;

    public final PushClient client;
    public final String[] confirmed = new String[SIZE];
    public int next = 0;

    public RingFilter(PushClient client) {
        this.client = client;
    }

    @Override
    public synchronized boolean isAvailable() {
        return client.isAvailable();
    }

    @Override
    public synchronized boolean isInitialized() {
        return client.isInitialized();
    }

    @Override
    public synchronized void initialize() throws ModelException {
        client.initialize();
    }

    @Override
    public synchronized void initializeWithToken(String token) throws ModelException {
        client.initializeWithToken(token);
    }

    @Override
    public synchronized void register() throws ModelException {
        client.register();
    }

    @Override
    public synchronized void unregister() throws ModelException {
        client.unregister();
    }

    @Override
    public synchronized void updateToken(String token) throws ModelException {
        client.updateToken(token);
    }

    /**
     * A push id already in the ring is not confirmed again; an id is added only once its confirmation went through.
     */
    @Override
    public synchronized void confirmReception(String pushId) throws ModelException {
        if (Arrays.asList(confirmed).contains(pushId)) {
            return;
        }
        client.confirmReception(pushId);
        confirmed[next] = pushId;
        next = (next + 1) % SIZE;
    }

    @Override
    public synchronized String getToken() {
        return client.getToken();
    }
}
