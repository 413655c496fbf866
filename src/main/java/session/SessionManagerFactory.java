/*
 * Creates a SessionManager on each get from three provider values, in constructor order.
 * sessionProvider supplies the w2.i_2 argument, scopeProvider the Z_2 argument, and storeProvider
 * the DataStore of SessionConfig. The DataStore cast is raw, so its element type is not checked
 * when the value is taken.
 */
package session;

import androidx.datastore.core.DataStore;

import i2.Z_2;

public final class SessionManagerFactory implements k2.b_2 {
  public final q2.a_2 scopeProvider;
  public final q2.a_2 sessionProvider;
  public final q2.a_2 storeProvider;

  public SessionManagerFactory(q2.a_2 sessionProvider, q2.a_2 scopeProvider, q2.a_2 storeProvider) {
    this.sessionProvider = sessionProvider;
    this.scopeProvider = scopeProvider;
    this.storeProvider = storeProvider;
  }

  public static SessionManagerFactory create(q2.a_2 sessionProvider, q2.a_2 scopeProvider, q2.a_2 storeProvider) {
    return new SessionManagerFactory(sessionProvider, scopeProvider, storeProvider);
  }

  public static SessionManager createManager(w2.i_2 settings, Z_2 client, DataStore<SessionConfig> dataStore) {
    return new SessionManager(settings, client, dataStore);
  }

  @Override
  public SessionManager get() {
    return createManager((w2.i_2) this.sessionProvider.get(), (Z_2) this.scopeProvider.get(), (DataStore) this.storeProvider.get());
  }
}
