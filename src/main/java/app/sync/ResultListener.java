/*
 * Callback for server responses and errors; each method returns whether it handled its input.
 */
package app.sync;

import data.ServerResponse;

public interface ResultListener {

    boolean onError(Exception e);

    boolean handle(ServerResponse rsp);

}
