/*
 * Rebuilds a zzp from a Parcel. Headers are read until the parcel position reaches the end value
 * taken at the start, and the switch result for each header picks which of seven locals receives
 * the value.
 */
package app.certificates;

import android.os.IBinder;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;
import com.google.android.gms.common.zzp;

public final class CertRequestCreator implements Parcelable.Creator {
    public final Object createFromParcel(Parcel parcel) {
        int end = SafeParcelReader.w(parcel);
        // Absent entries keep these defaults: false for each boolean and null for the package name
        // and the binder.
        boolean allowTestKeys = false;
        boolean booleanField3 = false;
        boolean booleanField5 = false;
        boolean booleanField6 = false;
        boolean booleanField8 = false;
        String packageName = null;
        IBinder binder = null;

        while (parcel.dataPosition() < end) {
            int header = SafeParcelReader.p(parcel);
            switch (SafeParcelReader.k(header)) {
                case 1:
                    packageName = SafeParcelReader.f(parcel, header);
                    break;
                case 2:
                    allowTestKeys = SafeParcelReader.l(parcel, header);
                    break;
                case 3:
                    booleanField3 = SafeParcelReader.l(parcel, header);
                    break;
                case 4:
                    binder = SafeParcelReader.q(parcel, header);
                    break;
                case 5:
                    booleanField5 = SafeParcelReader.l(parcel, header);
                    break;
                case 6:
                    booleanField6 = SafeParcelReader.l(parcel, header);
                    break;
                // There is no case 7, so a switch value of 7 takes the default branch like any
                // other unlisted value.
                case 8:
                    booleanField8 = SafeParcelReader.l(parcel, header);
                    break;
                default:
                    SafeParcelReader.v(parcel, header);
                    break;
            }
        }

        SafeParcelReader.j(parcel, end);
        // The argument order (string, boolean, boolean, IBinder, boolean, boolean, boolean)
        // matches the zzp built in CertPolicy.toCertificateRequest.
        return new zzp(packageName, allowTestKeys, booleanField3, binder, booleanField5, booleanField6, booleanField8);
    }

    public final Object[] newArray(int size) {
        // Returns an array of the requested length for Parcelable.Creator.
        return new zzp[size];
    }
}
