/*
 * Chooses a platform object for the HTTP stack after running PlatformSetup.prepare, trying a_2.f_3
 * and then b_2.f_3, and throws IllegalStateException if both return null. The other two methods
 * get the current platform from c_2.a.e() and, only when it implements ContextHolder, store or
 * read an application Context on it. Otherwise setting does nothing and reading returns null.
 */
package okhttp3.internal.platform;

import android.content.Context;
import android.os.Build;

import bootstrap.PlatformSetup;
import context.ContextHolder;

public final class d {
    public static final d a = new d();

    public final boolean c() {
        // Always returns true.
        return true;
    }

    public final c_2 a() {
        PlatformSetup.INSTANCE.prepare();
        c_2 platform = a_2.f_3.a();
        if (platform == null) {
            platform = b_2.f_3.a();
        }
        if (platform == null) {
            int i = Build.VERSION.SDK_INT;
            // The message reports the device's actual SDK_INT.
            throw new IllegalStateException("Expected Android API level 21+ but was " + i);
        }
        return platform;
    }

    public final void d(Context appContext) {
        c_2 platform = c_2.a.e();
        ContextHolder contextHolder = platform instanceof ContextHolder ? (ContextHolder) platform : null;
        if (contextHolder != null) {
            contextHolder.setContext(appContext);
        }
    }

    public final Context b() {
        c_2 platform = c_2.a.e();
        ContextHolder contextHolder = platform instanceof ContextHolder ? (ContextHolder) platform : null;
        if (contextHolder != null) {
            return contextHolder.getContext();
        }
        return null;
    }
}
