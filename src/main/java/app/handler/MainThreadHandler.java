/*
 * Posts and handles messages on whichever Looper the caller passes to the constructor.
 */
package app.handler;

import android.os.Handler;
import android.os.Looper;

public final class MainThreadHandler extends Handler {

    public MainThreadHandler(Looper looper) {
        super(looper);

        Looper.getMainLooper();
    }
}
