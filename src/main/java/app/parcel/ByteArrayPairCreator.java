package app.parcel;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.fido.fido2.api.common.zze;

import app.serialization.ParcelReader;

public final class ByteArrayPairCreator implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel parcel) {
        // Either array stays null when its field is missing.
        byte[] first = null;
        byte[] second = null;
        int end = ParcelReader.readObjectEnd(parcel);
        // Field 1 goes to the first array and field 2 to the second. Other fields are skipped.
        while (parcel.dataPosition() < end) {
            int header = ParcelReader.readFieldHeader(parcel);
            int fieldId = ParcelReader.getFieldId(header);
            if (fieldId == 1) {
                first = ParcelReader.readByteArray(parcel, header);
            } else if (fieldId != 2) {
                ParcelReader.skipField(parcel, header);
            } else {
                second = ParcelReader.readByteArray(parcel, header);
            }
        }
        ParcelReader.ensureAtEnd(parcel, end);
        return new zze(first, second);
    }

    @Override
    public final Object[] newArray(int size) {
        return new zze[size];
    }
}
