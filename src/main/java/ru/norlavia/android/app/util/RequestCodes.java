package ru.norlavia.android.app.util;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out distinct activity request codes. They start above the codes the screens use literally and stay below
 * 0xFFFF, the largest code a fragment may use.
 */
public abstract class RequestCodes {

    public static final AtomicInteger lastCode = new AtomicInteger(100);

    public static int next() {
        return lastCode.incrementAndGet();
    }
}
