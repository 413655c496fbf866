/*
 * Supplies two Outcome results: an id, and a fetch that depends on login state.
 */
package app.sync;

import async.Outcome;

public interface Provider {

    Outcome getId();

    Outcome fetch(boolean isLoggedIn);

}
