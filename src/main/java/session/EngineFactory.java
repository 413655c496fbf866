/*
 * Creates a new Engine on each get from the values its storage and settings providers supply,
 * queried in that order. The constructor and create both take storage first, though the fields are
 * declared settings first.
 */
package session;

public final class EngineFactory implements k2.b_2 {
  public final q2.a_2 settingsProvider;
  public final q2.a_2 storageProvider;

  public EngineFactory(q2.a_2 storageProvider, q2.a_2 settingsProvider) {
    this.storageProvider = storageProvider;
    this.settingsProvider = settingsProvider;
  }

  public static EngineFactory create(q2.a_2 storageProvider, q2.a_2 settingsProvider) {
    return new EngineFactory(storageProvider, settingsProvider);
  }

  public static Engine createEngine(i2.b_2 storage, w2.i_2 settings) {
    return new Engine(storage, settings);
  }

  @Override
  public Engine get() {
    return createEngine((i2.b_2) this.storageProvider.get(), (w2.i_2) this.settingsProvider.get());
  }
}
