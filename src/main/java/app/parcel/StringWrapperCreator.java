/*
 * Turns a safe-parcel object into a zzag carrying the string from field 1; other fields are
 * skipped, and reading must stop exactly at the object's end offset.
 */
package app.parcel;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.fido.fido2.api.common.zzag;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

public final class StringWrapperCreator implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel parcel) {
        // Null when field 1 is missing; a later field 1 overwrites an earlier one.
        String value = null;
        int end = SafeParcelReader.validateObjectHeader(parcel);
        while (parcel.dataPosition() < end) {
            int header = SafeParcelReader.readHeader(parcel);
            if (SafeParcelReader.getFieldId(header) != 1) {
                SafeParcelReader.skipUnknownField(parcel, header);
            } else {
                value = SafeParcelReader.createString(parcel, header);
            }
        }
        SafeParcelReader.ensureAtEnd(parcel, end);
        return new zzag(value);
    }

    @Override
    public final Object[] newArray(int size) {
        return new zzag[size];
    }
}
