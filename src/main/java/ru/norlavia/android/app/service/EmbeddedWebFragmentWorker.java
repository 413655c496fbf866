/*
 * Runs page loads and route checks in the background, driven by an action string in the work
 * input. The static helpers write the action and, for page loads, the URL, referer, user agent and
 * cookie; process reads them back and hands them to the PageLoader from the shared component. The
 * route check writes its result into an AtomicBoolean taken from that component, so any other
 * holder of the same flag sees the result. The flag is cleared when the device is offline, and
 * otherwise it is decided by the config fetch and, when that fetch fails, by probing fixed URLs.
 */
package ru.norlavia.android.app.service;

import api.ApiService;

import app.log.ConnectivityChecker;
import app.log.Logger;
import app.prefetch.PageLoader;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Data;
import androidx.work.WorkerParameters;

import java.util.concurrent.atomic.AtomicBoolean;

import ru.norlavia.android.app.model.exception.ModelException;
import ru.norlavia.android.app.ui.common.service.BaseWorker;

/**
 * Provides access to embedded Web instance to perform some background actions.
 */
public class EmbeddedWebFragmentWorker extends BaseWorker {

    public static final Class<EmbeddedWebFragmentWorker> workerClass = EmbeddedWebFragmentWorker.class;

    /**
     * isAnyUrlReachable tries these in array order and stops at the first one that pageLoader
     * reports as reachable.
     */
    public static final String[] probeUrls = {
            "https://portal.example/favicon.ico",
            "https://www.city-portal.example/favicon.ico",
            "http://www.msftconnecttest.com/connecttest.txt",
    };

    /**
     * Carries no data other than the action; App.initialize calls this once at startup.
     */
    public static void enqueueRouteCheck(Context context) {
        enqueueWork(context, workerClass,
                actionBuilder("check_route").build());
    }

    /**
     * Keys must match process: the user agent goes under NAME and the cookie under DATA.
     */
    public static void enqueueLoadAndForget(Context context, String pageUrl, String referer, String userAgent, String cookie) {
        // Null arguments are stored as they are, and process later reads them back as null.
        enqueueWork(context, workerClass,
                actionBuilder("load_and_forget")
                        .putString("URL", pageUrl)
                        .putString("REFERER", referer)
                        .putString("NAME", userAgent)
                        .putString("DATA", cookie)
                        .build());
    }

    public final ApiService apiClient;

    /**
     * Same instance that the component hands out, so a set here is visible to the other readers of
     * that flag.
     */
    @NonNull
    public final AtomicBoolean routeAvailable;
    public final PageLoader pageLoader;


    /**
     * All three dependencies are read from the inherited component once for each worker instance.
     */
    public EmbeddedWebFragmentWorker(
            @NonNull Context appContext, @NonNull WorkerParameters params
    ) {
        super(appContext, params);
        this.apiClient = component.getApiService();
        this.pageLoader = component.getPageLoader();
        this.routeAvailable = component.getRouteAvailableFlag();
    }

    @Override
    public Data process(Data input) throws ModelException {
        final String action = getAction(input);
        // A null action skips the switch and reaches the exception at the end, the same as an
        // unknown one.
        if (action != null) {
            switch (action) {
                case "load_and_forget":
                    // A key that is absent comes back as null from getString and is passed on
                    // unchanged.
                    pageLoader.load(
                            input.getString("URL"),
                            input.getString("REFERER"),
                            input.getString("NAME"),
                            input.getString("DATA"));
                    return null;
                case "prefetch":
                    // Reads the same four keys as load_and_forget, plus NOTIFY, which defaults to
                    // false when it is absent.
                    pageLoader.prefetch(
                            input.getString("URL"),
                            input.getString("REFERER"),
                            input.getString("NAME"),
                            input.getString("DATA"),
                            input.getBoolean("NOTIFY", false));
                    return null;
                case "check_route": {
                    // Offline means no route, so the flag is cleared without making any network
                    // call.
                    if (!ConnectivityChecker.isConnected(app)) {
                        routeAvailable.set(false);
                        return null;
                    }
                    try {
                        // If this call returns normally, no probe URL is contacted.
                        apiClient.fetchAppConfig();
                        // The flag becomes true only when the config fetch failed and a probe
                        // URL answered.
                        routeAvailable.set(false);
                    } catch (RuntimeException | ModelException error) {
                        Logger.logInfoForClass(workerClass, "Unable to get app config", error);
                        // Unchecked errors and ModelException both lead to probing; for example,
                        // if the first two probes fail and the third answers, the flag becomes
                        // true.
                        routeAvailable.set(isAnyUrlReachable());
                    }
                    return null;
                }
                default:
                    break;
            }
        }
        // Reached only for a null or unrecognized action, because each handled case returns before
        // this line.
        throw new IllegalArgumentException("Unknown action " + action);
    }

    /**
     * Probes one URL at a time, so in the worst case each URL is tried once; returns false if none
     * of them answers.
     */
    public final boolean isAnyUrlReachable() {
        for (String url : probeUrls) {
            if (pageLoader.isReachable(url)) {
                return true;
            }
        }
        return false;
    }

}
