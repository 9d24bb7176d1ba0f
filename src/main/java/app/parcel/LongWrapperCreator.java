package app.parcel;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.fido.fido2.api.common.zzy;

import app.serialization.ParcelReader;

public final class LongWrapperCreator implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel parcel) {
        // Defaults to 0 when field 1 is absent.
        long value = 0;
        int end = ParcelReader.readObjectEnd(parcel);
        // Only field 1 is read, as a long, and other fields are skipped.
        while (parcel.dataPosition() < end) {
            int header = ParcelReader.readFieldHeader(parcel);
            if (ParcelReader.getFieldId(header) != 1) {
                ParcelReader.skipField(parcel, header);
            } else {
                value = ParcelReader.readLong(parcel, header);
            }
        }
        ParcelReader.ensureAtEnd(parcel, end);
        return new zzy(value);
    }

    @Override
    public final Object[] newArray(int size) {
        return new zzy[size];
    }
}
