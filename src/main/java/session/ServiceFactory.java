/*
 * Builds a new Service on each get from five provider values, passed in constructor order. Field
 * names do not match argument roles: serviceProvider supplies the first Service argument, of type
 * Z_2, and clientProvider supplies the second, of type G1.g_2. The constructor and create share
 * one parameter order, so callers must follow that order rather than the field names.
 */
package session;

import i2.Z_2;

public final class ServiceFactory implements k2.b_2 {
  public final q2.a_2 clientProvider;
  public final q2.a_2 optionsProvider;
  public final q2.a_2 processorProvider;
  public final q2.a_2 serviceProvider;
  public final q2.a_2 storageProvider;

  public ServiceFactory(q2.a_2 serviceProvider, q2.a_2 clientProvider, q2.a_2 storageProvider, q2.a_2 processorProvider, q2.a_2 optionsProvider) {
    this.serviceProvider = serviceProvider;
    this.clientProvider = clientProvider;
    this.storageProvider = storageProvider;
    this.processorProvider = processorProvider;
    this.optionsProvider = optionsProvider;
  }

  public static ServiceFactory create(q2.a_2 serviceProvider, q2.a_2 clientProvider, q2.a_2 storageProvider, q2.a_2 processorProvider, q2.a_2 optionsProvider) {
    return new ServiceFactory(serviceProvider, clientProvider, storageProvider, processorProvider, optionsProvider);
  }

  public static Service createService(Z_2 client, G1.g_2 provider, i2.b_2 storage, SessionProcessor sessionProcessor, SessionOptions sessionOptions) {
    return new Service(client, provider, storage, sessionProcessor, sessionOptions);
  }

  @Override
  public Service get() {
    // The providers are queried on every call in this order: service, client, storage, processor,
    // options.
    return createService((Z_2) this.serviceProvider.get(), (G1.g_2) this.clientProvider.get(), (i2.b_2) this.storageProvider.get(), (SessionProcessor) this.processorProvider.get(), (SessionOptions) this.optionsProvider.get());
  }
}
