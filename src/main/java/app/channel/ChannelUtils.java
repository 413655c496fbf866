/*
 * Static entry points: cancelConsumer delegates to ChannelCloser.cancelConsumer, and send forwards
 * the channel and element to o_2.a.
 */
package app.channel;

import S2.o_2;

public abstract class ChannelUtils {

    public static final void cancelConsumer(
            final ReceiveChannel channel,
            final Throwable caught
    ) {
        ChannelCloser.cancelConsumer(channel, caught);
    }

    public static final Object send(
            final SendChannel sendChannel,
            final Object data
    ) {
        return o_2.a(sendChannel, data);
    }
}
