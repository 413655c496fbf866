/*
 * Detects the main thread by comparing the caller's looper with the main looper.
 */
package app.log;

import android.os.Looper;

public abstract class ThreadUtils
{
    public static boolean isMainThread()
    {
        return Looper.getMainLooper() == Looper.myLooper();
    }
}
