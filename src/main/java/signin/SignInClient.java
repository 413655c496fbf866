/*
 * Adds sign-in operations to its parent interface: auth callbacks, disconnect, sign-out and
 * account saving.
 */
package signin;

import com.google.android.gms.common.internal.h_2;

import signinimpl.SignInCallbacks;

public interface SignInClient extends com.google.android.gms.common.api.a_2.f {
	public void setAuthCallback(SignInCallbacks callbacks);
	public void disconnect();
   void signOut();
   void saveAccount(h_2 accountAccessor, boolean useDefault);
}
