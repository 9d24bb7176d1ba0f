package app.parcel;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.fido.fido2.api.common.zzw;

import app.serialization.ParcelReader;

public final class BooleanValueCreator implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel parcel) {
        // Defaults to false when field 1 is absent.
        boolean value = false;
        int end = ParcelReader.readObjectEnd(parcel);
        // Only field 1 is read, and other fields are skipped.
        while (parcel.dataPosition() < end) {
            int header = ParcelReader.readFieldHeader(parcel);
            if (ParcelReader.getFieldId(header) != 1) {
                ParcelReader.skipField(parcel, header);
            } else {
                value = ParcelReader.readBoolean(parcel, header);
            }
        }
        ParcelReader.ensureAtEnd(parcel, end);
        return new zzw(value);
    }

    @Override
    public final Object[] newArray(int size) {
        return new zzw[size];
    }
}
