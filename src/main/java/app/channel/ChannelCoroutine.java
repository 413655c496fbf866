/*
 * Base for coroutines that are also channels. It extends Q2.a_2 for the coroutine side and
 * forwards every channel operation (iteration, receive, receiveOrNull, poll, send, offer,
 * isClosedForSend, close, invokeOnClose) to the delegate given at construction. Cancellation is
 * the one path that touches both sides: cancel hands the cause to H, which cancels the delegate
 * and then calls F.
 */
package app.channel;

import Q2.C0_2;

import S2.g_2;

import java.util.concurrent.CancellationException;

import kotlinx.coroutines.JobCancellationException;

public abstract class ChannelCoroutine extends Q2.a_2 implements g_2 {

    public final g_2 delegate;

    public ChannelCoroutine(w2.i_2 coroutineContext, g_2 delegate, boolean initParentJob, boolean active) {
        super(coroutineContext, initParentJob, active);
        this.delegate = delegate;
    }

    @Override
    public ChannelIterator iterator() {
        return delegate.iterator();
    }

    @Override
    public Object receive(final w2.e continuation) {
        final Object result = delegate.receive(continuation);
        x2.c_2.f();
        return result;
    }

    @Override
    public Object receiveOrNull(final w2.e continuation) {
        return delegate.receiveOrNull(continuation);
    }

    @Override
    public Object poll() {
        return delegate.poll();
    }

    @Override
    public Object send(Object element, final w2.e continuation) {
        return delegate.send(element, continuation);
    }

    @Override
    public Object offer(Object element) {
        return delegate.offer(element);
    }

    @Override
    public boolean isClosedForSend() {
        return delegate.isClosedForSend();
    }

    @Override
    public boolean close(final Throwable cause) {
        return delegate.close(cause);
    }

    @Override
    public void invokeOnClose(final F2.l_2 handler) {
        delegate.invokeOnClose(handler);
    }

    @Override
    public void H(final Throwable cause) {
        // F0 first turns the cause into a CancellationException, so the delegate and F receive the
        // same object. The delegate is cancelled before F runs.
        final CancellationException caught = C0_2.F0(this, cause, null, 1, null);
        delegate.cancel(caught);
        F(caught);
    }

    @Override
    public final void cancel(final java.util.concurrent.CancellationException cause) {
        // A cancel after cancellation does nothing. A null cause is replaced by a
        // JobCancellationException built from C0_2.t(this) and this coroutine.
        if (isCancelled()) {
            return;
        }

        H(cause != null ? cause : new JobCancellationException(C0_2.t(this), null, this));
    }

    public final g_2 getDelegate() {
        return delegate;
    }

    /**
     * Returns this rather than the delegate, so sends still pass through the forwarding methods
     * above.
     */
    public final g_2 asSendChannel() {
        return this;
    }
}
