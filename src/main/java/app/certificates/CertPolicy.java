package app.certificates;

import android.content.Context;
import android.os.IBinder;

import com.google.android.gms.common.zzp;

import app.dynamic.WrapperFactory;

/**
 * A policy specifying how to validate certificates.
 */
public final class CertPolicy {
    public final String packageName;
    public final boolean allowTestKeys;
    public final boolean googleOrPlatformOnly;

    public CertPolicy(String packageName, boolean allowTestKeys, boolean allowReleaseOnly, boolean allowInsecure, boolean googleOrPlatformOnly, boolean allowDebug, byte[] marker) {
        this.packageName = packageName;
        this.allowTestKeys = allowTestKeys;
        this.googleOrPlatformOnly = googleOrPlatformOnly;
    }

    public final boolean isGoogleOrPlatformOnly() {
        return googleOrPlatformOnly;
    }

    /**
     * Creates a certificate request object from these options.
     *
     * @param context the context wrapped into the request
     * @return the request object
     */
    public final zzp toCertificateRequest(Context context) {
        // WrapperFactory.wrap must return an IBinder or the cast throws ClassCastException. Field
        // 6 is set true, and fields 3, 5 and 8 false.
        return new zzp(packageName, allowTestKeys, false, (IBinder) WrapperFactory.wrap(context), false, true, false);
    }
}
