package app.log;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.Closeable;
import java.io.IOException;

public abstract class ConnectivityChecker
{
    /**
     * True when the active network is connected or connecting. A missing service counts as offline.
     */
    public static boolean isOnline(Context context)
    {
        NetworkInfo info = getActiveNetworkInfo(context);
        return info != null && info.isConnectedOrConnecting();
    }

    /**
     * True when the active network is connected.
     */
    public static boolean isConnected(Context context)
    {
        NetworkInfo info = getActiveNetworkInfo(context);
        return info != null && info.isConnected();
    }

    public static NetworkInfo getActiveNetworkInfo(Context context)
    {
        try {
            ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            return manager != null ? manager.getActiveNetworkInfo() : null;
        } catch (RuntimeException e) {
            Logger.logErrorForClass(ConnectivityChecker.class, "Unable to get network state", e);
            return null;
        }
    }

    /**
     * Closes quietly: a failure to close is logged under the tag.
     */
    public static void closeQuietly(Closeable closeable, String tag)
    {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException | RuntimeException e) {
                Logger.logWarning(tag, "Unable to close", e);
            }
        }
    }
}
