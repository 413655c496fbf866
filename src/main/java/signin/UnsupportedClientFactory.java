/*
 * Factory behind INTERNAL_API whose d method never returns a client. It passes options to
 * Checks.checkNotNull, reads SignInApiClient.clientVersion, and then throws a
 * NullPointerException, since Java turns throw null into one.
 */
package signin;

import android.content.Context;
import android.os.Looper;

import signinimpl.SignInApiClient;

import util.Checks;

public final class UnsupportedClientFactory extends com.google.android.gms.common.api.a_2.a_3 {
   @Override
   public final com.google.android.gms.common.api.a_2.f d(Context context, Looper looper, com.google.android.gms.common.internal.d settings, Object options, com.google.android.gms.common.api.c_2.b_2 connectionCallbacks, com.google.android.gms.common.api.c_2.c_3 connectionFailedListener) {
      Checks.checkNotNull(options);
      int clientVersion = SignInApiClient.clientVersion;
      // Building this client always fails.
      throw null;
   }
}
