package app.parcel;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.fido.fido2.api.common.PublicKeyCredentialParameters;

import app.serialization.ParcelReader;

public final class PublicKeyCredentialParametersCreator implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel parcel) {
        // Using Integer rather than int lets an absent field 3 reach the constructor as null.
        Integer integer = null;
        int end = ParcelReader.readObjectEnd(parcel);
        String string = null;
        // Field 2 holds the string and field 3 the boxed Integer. Any other field is skipped.
        while (parcel.dataPosition() < end) {
            int header = ParcelReader.readFieldHeader(parcel);
            int fieldId = ParcelReader.getFieldId(header);
            if (fieldId == 2) {
                string = ParcelReader.readString(parcel, header);
            } else if (fieldId != 3) {
                ParcelReader.skipField(parcel, header);
            } else {
                integer = ParcelReader.readIntegerObject(parcel, header);
            }
        }
        ParcelReader.ensureAtEnd(parcel, end);
        return new PublicKeyCredentialParameters(string, integer);
    }

    @Override
    public final Object[] newArray(int size) {
        return new PublicKeyCredentialParameters[size];
    }
}
