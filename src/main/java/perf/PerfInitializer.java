/*
 * Sets up performance monitoring. It gives the app context to PerfConfig, attaches
 * AppStateTracker, and registers AppInitCallback to run when the app is ready. With a RingFilter
 * it also sets up an AppStartTrace whose c_2 task runs on the executor, and gauge collection is
 * initialized last.
 */
package perf;

import appstate.AppStateTracker;
import config.PerfConfig;
import core.AppInitializer;
import core.RingFilter;

import android.content.Context;

import com.google.firebase.perf.metrics.AppStartTrace;
import com.google.firebase.perf.session.SessionManager;

import java.util.concurrent.Executor;

public class PerfInitializer {

    public PerfInitializer(AppInitializer appInitializer, RingFilter ringFilter, Executor executor) {
        Context appContext = appInitializer.getContext();
        PerfConfig.getInstance().setContext(appContext);
        AppStateTracker perfConfig = AppStateTracker.getInstance();
        perfConfig.attach(appContext);
        perfConfig.registerAppReadyCallback(new AppInitCallback());
        // A null ringFilter skips the trace entirely, and the executor is then never used.
        if (ringFilter != null) {
            AppStartTrace trace = AppStartTrace.j();
            trace.s(appContext);
            executor.execute(new AppStartTrace.c_2(trace));
        }
        SessionManager.getInstance().initializeGaugeCollection();
    }
}
