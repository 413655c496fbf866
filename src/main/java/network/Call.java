/*
 * A request that runs synchronously through execute, or asynchronously through enqueue with a
 * Callback.
 */
package network;

public interface Call extends Cloneable {

    void enqueue(Callback callback);

    Response execute();

    Request request();
}
