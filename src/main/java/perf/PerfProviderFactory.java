/*
 * Builds a PerfMonitor on demand from seven InstanceProviders. The constructor and createInstance
 * only keep the providers; get() resolves each one, casts it to the type expected at its position
 * and passes all seven to newPerfComponent, which constructs the PerfMonitor. Nothing is cached,
 * so every get() call resolves the providers again and returns a new PerfMonitor.
 */
package perf;

import config.PerfConfig;
import core.AppInitializer;
import deps.DependencyProvider;
import app.inject.ValueProvider;
import providers.InstanceProvider;
import app.sync.Provider;

import com.google.firebase.perf.config.RemoteConfigManager;
import com.google.firebase.perf.session.SessionManager;

public final class PerfProviderFactory implements ValueProvider {
    /**
     * Argument order is kept from createInstance through the constructor to get(), so the n-th
     * provider always supplies the n-th argument of newPerfComponent; follow positions, not
     * parameter names, when reordering.
     */
    public final InstanceProvider firebaseAppProvider;
    public final InstanceProvider loggerProvider;
    public final InstanceProvider remoteConfigProvider;
    public final InstanceProvider configResolverProvider;
    public final InstanceProvider sessionManagerProvider;
    public final InstanceProvider settingsProvider;
    public final InstanceProvider transportProvider;

    public PerfProviderFactory(InstanceProvider firebaseApp, InstanceProvider transportFactory, InstanceProvider settingsProvider,
                               InstanceProvider remoteConfigProvider, InstanceProvider remoteConfigManagerProvider,
                               InstanceProvider configResolver, InstanceProvider sessionManager) {
        this.firebaseAppProvider = firebaseApp;
        this.transportProvider = transportFactory;
        this.settingsProvider = settingsProvider;
        this.loggerProvider = remoteConfigProvider;
        this.remoteConfigProvider = remoteConfigManagerProvider;
        this.configResolverProvider = configResolver;
        this.sessionManagerProvider = sessionManager;
    }

    @Override
    public PerfMonitor get() {
        // Each cast must match what its provider yields, or get() throws ClassCastException. The
        // providers are called in field order, from firebaseAppProvider to sessionManagerProvider.
        return newPerfComponent(
                (AppInitializer) this.firebaseAppProvider.get(),
                (DependencyProvider) this.transportProvider.get(),
                (Provider) this.settingsProvider.get(),
                (DependencyProvider) this.loggerProvider.get(),
                (RemoteConfigManager) this.remoteConfigProvider.get(),
                (PerfConfig) this.configResolverProvider.get(),
                (SessionManager) this.sessionManagerProvider.get()
        );
    }

    public static PerfProviderFactory createInstance(InstanceProvider firebaseAppProvider,
                                                      InstanceProvider transportProvider,
                                                      InstanceProvider settingsProvider,
                                                      InstanceProvider loggerProvider,
                                                      InstanceProvider remoteConfigProvider,
                                                      InstanceProvider configResolverProvider,
                                                      InstanceProvider sessionManagerProvider) {
        // Only forwards the seven providers, in the same order, to the constructor.
        return new PerfProviderFactory(
                firebaseAppProvider,
                transportProvider,
                settingsProvider,
                loggerProvider,
                remoteConfigProvider,
                configResolverProvider,
                sessionManagerProvider
        );
    }

    public static PerfMonitor newPerfComponent(AppInitializer firebaseApp,
                                               DependencyProvider transportFactory,
                                               Provider settingsProvider,
                                               DependencyProvider loggerProvider,
                                               RemoteConfigManager remoteConfigProvider,
                                               PerfConfig remoteConfigManagerProvider,
                                               SessionManager configResolver) {
        // Passes all seven values straight to the PerfMonitor constructor in the order received,
        // so the parameter names play no part.
        return new PerfMonitor(firebaseApp,
                transportFactory,
                settingsProvider,
                loggerProvider,
                remoteConfigProvider,
                remoteConfigManagerProvider,
                configResolver);
    }
}
