/*
 * Receive side of a channel: receive and receiveOrNull take a continuation, and poll does not.
 * cancel takes a cause, which ChannelCloser may pass as null.
 */
package app.channel;

import java.util.concurrent.CancellationException;

public interface ReceiveChannel {
    public Object receiveOrNull(final kotlin.coroutines.Continuation continuation);

    public Object receive(final kotlin.coroutines.Continuation continuation);

    public ChannelIterator iterator();

    public Object poll();

    public void cancel(final CancellationException cause);
}
