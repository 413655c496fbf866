/*
 * Wraps a Bundle of install referrer data and reads its string under the key install_referrer,
 * which gives null when the key is absent.
 */
package referrer;

import android.os.Bundle;

/**
 * Содержит данные о происхождении установки
 */
public class ReferrerDetails {

    public final Bundle bundle;

    public ReferrerDetails(Bundle bundle) {
        this.bundle = bundle;
    }

    public String getInstallReferrer() {
        return bundle.getString("install_referrer");
    }
}
