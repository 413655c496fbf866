package playservices;

import android.content.Context;

import ru.norlavia.android.app.App;

/**
 * Whether push messages can reach this device without Google Play services: the app's push client
 * chain (an alternative push provider) reports whether it is available.
 */
public final class PlayServicesCheck {

    private PlayServicesCheck() {
    }

    public static boolean isSupported(Context context) {
        return App.fromContext(context).getComponent().getPushClient().isAvailable();
    }
}
