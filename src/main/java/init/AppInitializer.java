package init;

import android.content.Context;

import com.google.firebase.FirebaseApp;

/**
 * Initializes the default Firebase app from the options in the app's resources (google_app_id, google_api_key,
 * gcm_defaultSenderId, project_id), so that FirebaseMessaging and the crash reporter can be obtained.
 */
public abstract class AppInitializer {

    /**
     * Returns the default Firebase app; an app that is already initialized is returned as it is. Null when the
     * resources hold no options.
     */
    public static FirebaseApp initialize(Context context) {
        return FirebaseApp.initializeApp(context);
    }
}
