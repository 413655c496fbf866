/*
 * Send side of a channel; SendDefaults supplies close with a cause that can be defaulted.
 */
package app.channel;

public interface SendChannel {

    public boolean close(final Throwable cause);

    public boolean isClosedForSend();

    public void invokeOnClose(final kotlin.jvm.functions.Function1 handler);

    public Object send(Object element, final kotlin.coroutines.Continuation continuation);

    public Object offer(Object element);

    abstract class SendDefaults {
        /**
         * Bit 1 of mask replaces cause with null, so ActorCoroutine's call with mask 1 closes
         * without a cause. A non-null thiz throws UnsupportedOperationException.
         */
        public static boolean close(final SendChannel ref, final Throwable cause, final int mask, final Object thiz) {
            if (thiz != null) {
                throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: close");
            }

            return ref.close((mask & 1) != 0 ? null : cause);
        }
    }
}
