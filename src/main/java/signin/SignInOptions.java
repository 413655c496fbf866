/*
 * Value object of sign-in settings whose equals and hashCode cover all nine fields. The
 * constructor assigns false or null to every field, so each instance, DEFAULT_OPTIONS included,
 * carries the same values. The trailing ConstructorMarker parameter is not read either.
 */
package signin;

import com.google.android.gms.common.internal.k_2;

public final class SignInOptions implements com.google.android.gms.common.api.a_2.d.a_3, com.google.android.gms.common.api.a_2.d {
	/**
	 * Built with false and null for every argument, the same values the constructor assigns
	 * anyway.
	 */
	public static final SignInOptions DEFAULT_OPTIONS = new SignInOptions(false, false, null, false, null, null, false, null, null, null);
   public final String accountName;
   public final String password;
   public final Long sessionStart;
   public final boolean offlineAccess;
   public final boolean forceRefresh;
   public final Long sessionEnd;
   public final boolean hostedDomain;
   public final boolean idTokenRequested;
   public final String serverClientId;

   // The arguments are ignored; every option keeps its default value.
   public SignInOptions(boolean offlineAccess, boolean forceRefresh, String serverClientId, boolean idTokenRequested, String accountName, String password, boolean hostedDomain, Long sessionStart, Long sessionEnd, ConstructorMarker marker) {
      this.offlineAccess = false;
      this.forceRefresh = false;
      this.serverClientId = null;
      this.idTokenRequested = false;
      this.hostedDomain = false;
      this.accountName = null;
      this.password = null;
      this.sessionStart = null;
      this.sessionEnd = null;
   }

   @Override
   public final boolean equals(Object o) {
      if(o == this) {
         return true;
      } else if(!(o instanceof SignInOptions)) {
         return false;
      } else {
         SignInOptions other = (SignInOptions)o;
         // Booleans are compared with ==, the other fields through k_2.a, and the && chain stops
         // at the first field that differs.
         return k_2.a(this.accountName, other.accountName) && k_2.a(this.password, other.password) && k_2.a(this.sessionStart, other.sessionStart) && this.offlineAccess == other.offlineAccess && this.forceRefresh == other.forceRefresh && k_2.a(this.serverClientId, other.serverClientId) && this.idTokenRequested == other.idTokenRequested && this.hostedDomain == other.hostedDomain && k_2.a(this.sessionEnd, other.sessionEnd);
      }
   }

   @Override
   public final int hashCode() {
      // The nine fields from equals are boxed into one array so k_2.b receives them together. The
      // order differs from equals, but the set of fields is the same.
      Object[] values = new Object[]{Boolean.valueOf(this.offlineAccess), Boolean.valueOf(this.forceRefresh), this.serverClientId, Boolean.valueOf(this.idTokenRequested), Boolean.valueOf(this.hostedDomain), this.accountName, this.password, this.sessionStart, this.sessionEnd};
      return k_2.b(values);
   }
}
