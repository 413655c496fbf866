package push;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import app.auth.AuthSession;
import http.RequestExecutor;
import ru.norlavia.android.app.App;
import ru.norlavia.android.app.model.exception.ModelException;
import ru.norlavia.android.app.util.SysUtils;

/**
 * Push registration through the alternative push service (Huawei Mobile Services), for devices without Google Play
 * services. Its token only arrives through HmsPushNotificationsService.onNewToken (PushNotificationsWorker's
 * INITIALIZE with TOKEN); the site's endpoints are the same as FcmPushClient's, with service "HMS".
 */
public class AlternativePushClient extends FcmPushClient {

    /**
     * The package of the alternative push service.
     */
    public static final String SERVICE_PACKAGE = "com.huawei.hwid";

    public AlternativePushClient(App app, RequestExecutor executor, AuthSession authSession, String appId,
                                 SharedPreferences prefs, int version) {
        super(app, executor, authSession, null, appId, prefs, version);
    }

    public static AlternativePushClient create(App app, RequestExecutor executor, AuthSession authSession,
                                               String appId, SharedPreferences prefs, int version) {
        return new AlternativePushClient(app, executor, authSession, appId, prefs, version);
    }

    /**
     * The alternative push service is installed.
     */
    public static boolean isAvailable(Context context) {
        try {
            context.getPackageManager().getPackageInfo(SERVICE_PACKAGE, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    @Override
    public String getServiceType() {
        return "HMS";
    }

    @Override
    public boolean isAvailable() {
        return isAvailable(app);
    }

    /**
     * Registers a known token again; without one it waits for the service to hand one over.
     */
    @Override
    public void initialize() throws ModelException {
        if (isInitialized()) {
            initializeWithToken(getToken());
        } else {
            SysUtils.logDebug(this, "Waiting for the push service's token", null);
        }
    }
}
