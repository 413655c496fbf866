/*
 * Rebuilds a zzt from a Parcel. Headers are read until the parcel position reaches the end value
 * taken at the start, and the switch result for each header chooses which of four locals receives
 * the value.
 */
package app.certificates;

import android.os.IBinder;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;
import com.google.android.gms.common.zzt;

public final class TokenCreator implements Parcelable.Creator {
    public final Object createFromParcel(Parcel parcel) {
        int end = SafeParcelReader.w(parcel);
        String stringField1 = null;
        IBinder binder = null;

        // Absent entries keep null or false.
        boolean booleanField3 = false;
        boolean booleanField4 = false;
        while (parcel.dataPosition() < end) {
            int header = SafeParcelReader.p(parcel);
            switch (SafeParcelReader.k(header)) {
                case 1:
                    stringField1 = SafeParcelReader.f(parcel, header);
                    break;
                case 2:
                    binder = SafeParcelReader.q(parcel, header);
                    break;
                case 3:
                    booleanField3 = SafeParcelReader.l(parcel, header);
                    break;
                case 4:
                    booleanField4 = SafeParcelReader.l(parcel, header);
                    break;
                // Unlisted switch values go to SafeParcelReader.v rather than to a local.
                default:
                    SafeParcelReader.v(parcel, header);
                    break;
            }
        }

        SafeParcelReader.j(parcel, end);
        // Values are passed as string, binder, then the two booleans.
        return new zzt(stringField1, binder, booleanField3, booleanField4);
    }

    public final Object[] newArray(int size) {
        return new zzt[size];
    }
}
