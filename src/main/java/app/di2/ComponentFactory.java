/*
 * Builds the injection graph. Builder takes one AppModule, and build() creates a ComponentImpl,
 * which turns that module into seven module providers. Those providers are fed into
 * PerfProviderFactory, and the result is wrapped in a ScopedProvider that getClient reads from.
 * Calls must go builder(), then setModule, then build.
 */
package app.di2;

import app.inject.ProviderChecks;
import app.inject.ScopedProvider;
import app.inject.ValueProvider;

import modules.AppModule;
import modules.ClockModuleFactory;
import modules.ConfigModuleFactory;
import modules.DataModuleFactory;
import modules.LoggerModuleFactory;
import modules.NetworkModuleFactory;
import modules.OptionsModuleFactory;
import modules.StorageModuleFactory;

import perf.PerfComponent;
import perf.PerfProviderFactory;

public abstract class ComponentFactory {

  public static final class Builder {
    private AppModule appModule;

    private Builder() {}

    public Component build() {
      // build refuses to go on until setModule has supplied an AppModule.
      ProviderChecks.checkBuilderRequirement(appModule, AppModule.class);
      return new ComponentImpl(appModule);
    }

    public Builder setModule(AppModule module) {
      // The module is checked when it is set, so a null is caught at this call rather than later
      // in build.
      this.appModule = ProviderChecks.checkNotNull(module);
      return this;
    }
  }

  public static final class ComponentImpl implements Component {
    private ValueProvider<PerfComponent> perfComponentProvider;

    private ValueProvider configProvider;

    private ValueProvider dataProvider;

    private ValueProvider networkProvider;

    private ValueProvider storageProvider;

    private ValueProvider loggerProvider;

    private ValueProvider clockProvider;

    private ValueProvider optionsProvider;

    private final ComponentImpl componentImpl = this;

    private ComponentImpl(AppModule appModuleParam) {
      initialize(appModuleParam);

    }

    @Override
    public PerfComponent getClient() {
      // Each call goes through the ScopedProvider that initialize set up, so it only works once
      // the constructor has finished.
      return perfComponentProvider.get();
    }

    @SuppressWarnings("unchecked")
    private void initialize(AppModule appModuleParam) {
          // These seven providers are assigned before perfComponentProvider because the factory
          // call below reads all of them.
          this.configProvider = ConfigModuleFactory.create(appModuleParam);
          this.dataProvider = DataModuleFactory.create(appModuleParam);
          this.networkProvider = NetworkModuleFactory.create(appModuleParam);
          this.storageProvider = StorageModuleFactory.create(appModuleParam);
          this.loggerProvider = LoggerModuleFactory.create(appModuleParam);
          this.clockProvider = ClockModuleFactory.create(appModuleParam);
          this.optionsProvider = OptionsModuleFactory.create(appModuleParam);
          this.perfComponentProvider =
          ScopedProvider.of(PerfProviderFactory.createInstance(
          configProvider,
          dataProvider,
          networkProvider,
          storageProvider,
          loggerProvider,
          clockProvider,
          (OptionsModuleFactory) optionsProvider));
    }

  }

  public static Builder builder() {
    return new Builder();
  }
}
