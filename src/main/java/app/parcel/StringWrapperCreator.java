package app.parcel;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.fido.fido2.api.common.zzad;

import app.serialization.ParcelReader;

public final class StringWrapperCreator implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel parcel) {
        // Stays null when field 1 is absent.
        String value = null;
        int end = ParcelReader.readObjectEnd(parcel);
        // Field 1 holds the string, and any other field is skipped up to the recorded end.
        while (parcel.dataPosition() < end) {
            int header = ParcelReader.readFieldHeader(parcel);
            if (ParcelReader.getFieldId(header) != 1) {
                ParcelReader.skipField(parcel, header);
            } else {
                value = ParcelReader.readString(parcel, header);
            }
        }
        ParcelReader.ensureAtEnd(parcel, end);
        return new zzad(value);
    }

    @Override
    public final Object[] newArray(int size) {
        return new zzad[size];
    }
}
