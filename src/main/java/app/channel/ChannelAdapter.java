/*
 * Wraps a Q2.n_2 as an a1_2, forwarding each a(result, id) call to it unchanged.
 */
package app.channel;

import Q2.a1_2;

import V2.z_2;

public final class ChannelAdapter implements a1_2 {

    public final Q2.n_2 channel;

    public ChannelAdapter(final Q2.n_2 channel) {
        this.channel = channel;
    }

    @Override
    public void a(final z_2 result, final int id) {
        channel.a(result, id);
    }
}
