package ru.norlavia.android.app.util;

import android.util.SparseLongArray;

/**
 * Start times by timing category id.
 */
public class TimingStore extends SparseLongArray {

    public void remove(int key) {
        delete(key);
    }
}
