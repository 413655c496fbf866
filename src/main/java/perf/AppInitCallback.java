/*
 * When the app reports ready, calls PerfMonitor.getInstance(); an IllegalStateException from that
 * call is logged as a warning, with the exception as the format argument, instead of propagating.
 */
package perf;

import appstate.AppStateTracker;
import logging.PerfLogger;

public final class AppInitCallback implements AppStateTracker.AppReadyCallback {
    public static final PerfLogger logger = PerfLogger.getInstance();

    @Override
    public void onAppReady() {
        try {
            PerfMonitor.getInstance();
        } catch (IllegalStateException e) {
            Object[] objArr = new Object[1];
            objArr[0] = e;
            logger.warn("FirebaseApp is not initialized. Firebase Performance will not be collecting any performance metrics until initialized. %s", objArr);
        }
    }
}
