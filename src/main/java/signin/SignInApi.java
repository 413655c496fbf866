/*
 * Creates the sign-in constants once at class load: the "profile" and "email" scopes, and two
 * named API objects, each built from a name, a factory and one of the g_2 instances declared
 * above.
 */
package signin;

import com.google.android.gms.common.api.Scope;

public abstract class SignInApi {
   public static final com.google.android.gms.common.api.a_2.g_2 CLIENT_KEY = new com.google.android.gms.common.api.a_2.g_2();
   public static final com.google.android.gms.common.api.a_2.g_2 INTERNAL_CLIENT_KEY = new com.google.android.gms.common.api.a_2.g_2();
   public static final com.google.android.gms.common.api.a_2.a_3 API_CLIENT_BUILDER = new SignInClientFactory();
   public static final com.google.android.gms.common.api.a_2.a_3 INTERNAL_CLIENT_BUILDER = new UnsupportedClientFactory();
   public static final Scope PROFILE_SCOPE = new Scope("profile");
   public static final Scope EMAIL_SCOPE = new Scope("email");
   /**
    * API uses SignInClientFactory and CLIENT_KEY, and INTERNAL_API uses UnsupportedClientFactory,
    * which always throws, and INTERNAL_CLIENT_KEY. Both come after their factories in the text, so
    * static initialization has set those first.
    */
   public static final com.google.android.gms.common.api.a_2 API = new com.google.android.gms.common.api.a_2("SignIn.API", API_CLIENT_BUILDER, CLIENT_KEY);
   public static final com.google.android.gms.common.api.a_2 INTERNAL_API = new com.google.android.gms.common.api.a_2("SignIn.INTERNAL_API", INTERNAL_CLIENT_BUILDER, INTERNAL_CLIENT_KEY);
}
