/*
 * Passes the value of a queued, complete or accepted response to the sink and reports it handled.
 * Errors and all other responses are declined.
 */
package app.sync;

import data.ServerResponse;
import async.EventSink;

public class EventHandler implements ResultListener {

    public final EventSink sink;

    public EventHandler(EventSink sink) {
        this.sink = sink;
    }

    @Override
    public boolean onError(Exception e) {
        return false;
    }

    @Override
    public boolean handle(ServerResponse rsp) {
        if (rsp.isQueued() || rsp.isComplete() || rsp.isAccepted()) {
            sink.offer(rsp.getValue());
            return true;
        }

        return false;
    }

}
