/*
 * Rebuilds a zzs from a parcel that holds a typed list of zzq elements, each created through
 * zzq.CREATOR, and hands the resulting ArrayList to the zzs constructor.
 */
package app.parcel;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.fido.fido2.api.common.zzq;
import com.google.android.gms.fido.fido2.api.common.zzs;

import java.util.ArrayList;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

public final class CredentialListCreator implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel parcel) {
        // Stays null, not an empty list, when field 1 is missing, and zzs is then built with null.
        ArrayList list = null;
        int end = SafeParcelReader.validateObjectHeader(parcel);
        // Field 1 holds a typed list built with zzq.CREATOR, and other fields are skipped.
        while (parcel.dataPosition() < end) {
            int header = SafeParcelReader.readHeader(parcel);
            if (SafeParcelReader.getFieldId(header) != 1) {
                SafeParcelReader.skipUnknownField(parcel, header);
            } else {
                list = SafeParcelReader.createTypedList(parcel, header, zzq.CREATOR);
            }
        }
        SafeParcelReader.ensureAtEnd(parcel, end);
        // A repeated field 1 replaces the earlier list rather than adding to it.
        return new zzs(list);
    }

    @Override
    public final Object[] newArray(int size) {
        return new zzs[size];
    }
}
