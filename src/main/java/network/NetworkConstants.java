/*
 * Exposes two shared instances: noOp, an empty anonymous implementation, and the single Holder
 * instance.
 */
package network;

public interface NetworkConstants {

    public final class Holder {

        public static final Holder INSTANCE = new Holder();
    }

    public static final NetworkConstants noOp = new NetworkConstants() {
    };
    public static final Holder holder = Holder.INSTANCE;
}
