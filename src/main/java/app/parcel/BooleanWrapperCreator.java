package app.parcel;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.fido.fido2.api.common.zzaa;

import app.serialization.ParcelReader;

/**
 * The loop reads until the object end recorded in the parcel. Field 1 carries the boolean, and
 * other fields are skipped.
 */
public final class BooleanWrapperCreator implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel parcel) {
        // Stays false when field 1 is absent.
        boolean value = false;
        int end = ParcelReader.readObjectEnd(parcel);
        while (parcel.dataPosition() < end) {
            int header = ParcelReader.readFieldHeader(parcel);
            if (ParcelReader.getFieldId(header) != 1) {
                ParcelReader.skipField(parcel, header);
            } else {
                value = ParcelReader.readBoolean(parcel, header);
            }
        }
        ParcelReader.ensureAtEnd(parcel, end);
        return new zzaa(value);
    }

    @Override
    public final Object[] newArray(int size) {
        return new zzaa[size];
    }
}
