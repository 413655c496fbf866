/*
 * Cancels a receive channel for a failed or finished consumer. A null cause passes null, and a
 * CancellationException passes as is. Any other throwable is wrapped in a new
 * CancellationException with it as the cause.
 */
package app.channel;

import kotlinx.coroutines.ExceptionsKt;

import java.util.concurrent.CancellationException;

public abstract class ChannelCloser {
    public static final void cancelConsumer(final ReceiveChannel channelConsumer, final Throwable caught) {
        CancellationException cause = null;

        if (caught != null) {
            if (caught instanceof CancellationException) {
                cause = (CancellationException) caught;
            }

            if (cause == null) {
                cause = ExceptionsKt.CancellationException("Channel was consumed, consumer had failed", caught);
            }
        }

        channelConsumer.cancel(cause);
    }
}
