/*
 * Builds the client for SignIn.API by passing the caller's context, looper, settings and
 * connection callbacks to a new SignInApiClient, with options derived from settings.
 */
package signin;

import android.content.Context;
import android.os.Looper;

import signinimpl.SignInApiClient;

public final class SignInClientFactory extends com.google.android.gms.common.api.a_2.a_3 {
   @Override
   public final com.google.android.gms.common.api.a_2.f d(Context context, Looper looper, com.google.android.gms.common.internal.d settings, Object options, com.google.android.gms.common.api.c_2.b_2 connectionCallbacks, com.google.android.gms.common.api.c_2.c_3 connectionFailedListener) {
      // A non-null options object of another type throws ClassCastException here, while null
      // passes the cast.
      SignInOptions signInOptions = (SignInOptions)options;
      return new SignInApiClient(context, looper, true, settings, SignInApiClient.createOptions(settings), connectionCallbacks, connectionFailedListener);
   }
}
