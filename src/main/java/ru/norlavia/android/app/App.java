package ru.norlavia.android.app;

import app.di.AppComponent;
import app.di.AppComponentImpl;

import config.AppConfigurator;
import config.SettingsStore;

import android.content.Context;
import android.os.StrictMode;
import android.os.TransactionTooLargeException;

import androidx.multidex.MultiDexApplication;

import java.util.concurrent.TimeoutException;

import app.log.Logger;

import ru.norlavia.android.app.service.EmbeddedWebFragmentWorker;
import ru.norlavia.android.app.util.SysUtils;

/**
 * Представляет собой приложение Android. Точка входа в приложение, используется для
 * регистрации обработчиков Android-событий и удобной инициализации и получения общих
 * объектов приложения.
 *
 * @see #onCreate()
 */
public class App extends MultiDexApplication {

    /**
     * Application instance.
     */
    public static App instance;
    /**
     * Monitor that the constructor notifies and getInstance waits on.
     */
    public static final Object instanceLock = new Object();

    /**
     * Static synchronized, so callers queue on App.class. Inside, wait() releases only
     * instanceLock, which lets the constructor publish the instance. It waits at most 10 × 100 ms,
     * so about one second, and then throws.
     */
    public static synchronized App getInstance() {
        if (instance == null) {
            // ожидаем сами, тк система может еще не крейтнуть App
            synchronized (instanceLock) {
                if (instance == null) {
                    for (int i = 0; instance == null && i < 10; i++) {
                        try {
                            instanceLock.wait(100);
                        } catch (InterruptedException e) {
                            // Restores the interrupt flag and stops waiting. The null check below
                            // then throws.
                            Thread.currentThread().interrupt();
                            break;
                        }
                    }
                }
                if (instance == null) {
                    throw new IllegalStateException("App is not created");
                }
            }
        }
        return instance;
    }

    /**
     * Registers the created instance and wakes up threads waiting in {@link #getInstance()}.
     */
    public App() {
        // Publishing under the same lock and notifying all waiters wakes every blocked getInstance
        // call.
        synchronized (instanceLock) {
            App.instance = this;
            instanceLock.notifyAll();
        }
    }

    /**
     * Initializes the application.
     */
    public void initialize() {
        AppConfigurator configurator = AppConfigurator.getInstance(this);

        // Runs before loadSettings; the configurator is attached first.
        configurator.attach(this);

        // permitAll lifts all thread-policy checks for the process, including on the main thread.
        StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder()
                .permitAll()
                .build());

        Logger.addListener(new SysUtils.CrashlyticsLogger(this));

        // settings must be set before the first getComponent call. A component built earlier is
        // handed null.
        settings = configurator.loadSettings(R.xml.app_settings);
        settings.setEnabled(true);

        EmbeddedWebFragmentWorker.enqueueRouteCheck(this);

        installUncaughtHandler();
    }

    /**
     * Installs a default uncaught exception handler that suppresses finalizer timeouts and
     * {@link TransactionTooLargeException} crashes and passes everything else on.
     */
    public static void installUncaughtHandler() {
        // The previous handler is captured before replacing it, so unsuppressed errors still reach
        // it. If there was none, they are dropped.
        final Thread.UncaughtExceptionHandler defaultExceptionHandler =
                Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> {
            if (t != null && "FinalizerWatchdogDaemon".equals(t.getName()) &&
                    e instanceof TimeoutException) {
                SysUtils.logError("App", "Suppressed finalizer timeout exception", e);
            } else if (e instanceof RuntimeException && e.getCause() instanceof TransactionTooLargeException) {
                SysUtils.logError("App", "Suppressed transaction to large exception", e);
            } else if (defaultExceptionHandler != null) {
                defaultExceptionHandler.uncaughtException(t, e);
            }
        });
    }

    /**
     * Returns properly cast application instance from given Android context.
     *
     * @param context
     * Context to get application from.
     * @return
     * Application instance
     */
    public static App fromContext(Context context) {
        // Throws ClassCastException if the application context is not an App.
        return (App) context.getApplicationContext();
    }

    public SettingsStore settings;

    /**
     * Supplier of high level application components.
     */
    public AppComponent appComponent;

    /**
     * Shared by getComponent and onTrimMemory, so trimming sees either no component or a fully
     * built one.
     */
    public final Object componentLock = new Object();

    /**
     * Provides access to the application components, creating them on first use.
     *
     * @return
     * Instance of application components.
     */
    public synchronized AppComponent getComponent() {
        if (appComponent == null) {
            synchronized (componentLock) {
                if (appComponent == null) {
                    appComponent = new AppComponentImpl(this, settings);
                }
            }
        }
        return appComponent;
    }

    @Override
    public void onCreate() {
        // super.onCreate runs first, then initialize.
        super.onCreate();
        initialize();
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        synchronized (componentLock) {
            // Nothing to trim if the component was never created.
            if (null != appComponent) {
                appComponent.onTrimMemory(level);
            }
        }
    }

}
