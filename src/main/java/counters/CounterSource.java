package counters;

import data.DataResult;

import loader.DataLoader;

import ru.norlavia.android.app.model.exception.ModelException;

/**
 * Unread counters of the signed-in user: "unreadDialogs" and "unreadNotifications".
 */
public interface CounterSource {

    /**
     * Blocking; throws UnauthorizedException for a signed-out user.
     */
    DataResult getCounts() throws ModelException;

    /**
     * A new loader of the same counters on every call.
     */
    DataLoader createLoader();
}
