package ru.norlavia.android.app.util;

import android.os.Handler;
import android.os.Looper;

/**
 * A Handler on the main thread's looper unless another looper is given.
 */
public class MainHandler extends Handler {

    public MainHandler() {
        super(Looper.getMainLooper());
    }

    public MainHandler(Looper looper) {
        super(looper);
    }
}
