/*
 * A complete response that the RingFilter does not reject completes the sink with an Interval
 * carrying its label, start and end. Any error fails the sink and counts as handled.
 */
package app.sync;

import data.ServerResponse;
import async.EventSink;

public class ResultHandler implements ResultListener {

    public final RingFilter filter;
    public final EventSink sink;

    public ResultHandler(RingFilter filter, EventSink sink) {
        this.filter = filter;
        this.sink = sink;
    }

    @Override
    public boolean onError(Exception e) {
        sink.fail(e);
        return true;
    }

    @Override
    public boolean handle(ServerResponse rsp) {
        if (rsp.isComplete() && !filter.rejects(rsp)) {
            sink.complete(Interval.builder().label(rsp.getLabel()).end(rsp.getEnd()).start(rsp.getStart()).build());
            return true;
        }
        else {
            return false;
        }
    }

}
