/*
 * Rebuilds a zzr from a Parcel. Headers are read until the parcel position reaches the end value
 * obtained at the start, and the switch on each header's SafeParcelReader.k result routes the
 * value into one of five locals.
 */
package app.certificates;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;
import com.google.android.gms.common.zzr;

public final class CertInfoCreator implements Parcelable.Creator {
    public final Object createFromParcel(Parcel parcel) {
        int end = SafeParcelReader.w(parcel);
        boolean booleanField1 = false;
        int intField3 = 0;
        int intField4 = 0;
        String stringField2 = null;
        // Entries that never appear keep these defaults, so a missing long reaches zzr as -1
        // rather than 0.
        long longField5 = -1;

        while (parcel.dataPosition() < end) {
            int header = SafeParcelReader.p(parcel);
            switch (SafeParcelReader.k(header)) {
                case 1:
                    booleanField1 = SafeParcelReader.l(parcel, header);
                    break;
                case 2:
                    stringField2 = SafeParcelReader.f(parcel, header);
                    break;
                case 3:
                    intField3 = SafeParcelReader.r(parcel, header);
                    break;
                case 4:
                    intField4 = SafeParcelReader.r(parcel, header);
                    break;
                case 5:
                    longField5 = SafeParcelReader.s(parcel, header);
                    break;
                default:
                    // Any switch value without a case goes to SafeParcelReader.v instead of a
                    // local.
                    SafeParcelReader.v(parcel, header);
                    break;
            }
        }

        SafeParcelReader.j(parcel, end);
        // Locals are passed as boolean, string, the two ints, then the long.
        return new zzr(booleanField1, stringField2, intField3, intField4, longField5);
    }

    public final Object[] newArray(int size) {
        return new zzr[size];
    }
}
