/*
 * Contract for work that exposes its TransferBody and can be aborted.
 */
package app.session;

import transfer.TransferBody;

public interface Abortable {
    TransferBody getSession();

    void abort();
}
