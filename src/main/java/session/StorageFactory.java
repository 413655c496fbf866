/*
 * Creates a new Storage on each get from the Context its single provider yields; provideStorage
 * builds one directly from a given Context.
 */
package session;

import android.content.Context;

public final class StorageFactory implements k2.b_2 {
  public final q2.a_2 provider;

  public StorageFactory(q2.a_2 provider) {
    this.provider = provider;
  }

  public static StorageFactory create(q2.a_2 provider) {
    return new StorageFactory(provider);
  }

  public static Storage provideStorage(Context context) {
    return new Storage(context);
  }

  @Override
  public Storage get() {
    return provideStorage((Context) this.provider.get());
  }
}
