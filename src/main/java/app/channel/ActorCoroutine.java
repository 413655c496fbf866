/*
 * Coroutine whose channel side is the given delegate, created with both constructor flags true.
 * When it finishes, it closes that channel.
 */
package app.channel;

import Q2.J_2;

import S2.g_2;

import app.common.C_2;

public final class ActorCoroutine extends ChannelCoroutine implements ActorScope {

    public ActorCoroutine(final w2.i_2 parent, final g_2 channel) {
        super(parent, channel, true, true);
    }

    @Override
    public void N0(final Throwable caught, final boolean handled) {
        // If closing the delegate with the failure returns false and the failure was not handled,
        // the failure goes to J_2.a with this coroutine's context.
        if (!getDelegate().close(caught) && !handled) {
            J_2.a(getContext(), caught);
        }
    }

    @Override
    public void O0(final Object data) {
        closeWithResult((C_2) data);
    }

    public void closeWithResult(final C_2 value) {
        SendChannel.SendDefaults.close(getDelegate(), null, 1, null);
    }

    @Override
    public boolean isActive() {
        return super.isActive();
    }
}
