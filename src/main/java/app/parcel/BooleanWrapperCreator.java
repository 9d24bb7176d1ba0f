/*
 * Turns a safe-parcel object into a zzad whose only read field is the boolean with id 1; other
 * headers are skipped by their encoded size, so extra fields do not break parsing.
 */
package app.parcel;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.fido.fido2.api.common.zzad;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

public final class BooleanWrapperCreator implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel parcel) {
        // This default is used when field 1 is absent, so an empty object yields zzad(false).
        boolean value = false;
        int end = SafeParcelReader.validateObjectHeader(parcel);
        while (parcel.dataPosition() < end) {
            int header = SafeParcelReader.readHeader(parcel);
            if (SafeParcelReader.getFieldId(header) != 1) {
                SafeParcelReader.skipUnknownField(parcel, header);
            } else {
                value = SafeParcelReader.readBoolean(parcel, header);
            }
        }
        SafeParcelReader.ensureAtEnd(parcel, end);
        return new zzad(value);
    }

    @Override
    public final Object[] newArray(int size) {
        return new zzad[size];
    }
}
