package app.parcel;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.fido.fido2.api.common.PublicKeyCredentialUserEntity;

import app.serialization.ParcelReader;

public final class PublicKeyCredentialUserEntityCreator implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel parcel) {
        // Any field not present in the parcel is passed to the constructor as null.
        byte[] bytes = null;
        String thirdField = null;
        String fourthField = null;
        String fifthField = null;
        int end = ParcelReader.readObjectEnd(parcel);
        // Field 2 holds bytes, and fields 3 to 5 hold strings in constructor order. Other fields
        // are skipped.
        while (parcel.dataPosition() < end) {
            int header = ParcelReader.readFieldHeader(parcel);
            int fieldId = ParcelReader.getFieldId(header);
            if (fieldId == 2) {
                bytes = ParcelReader.readByteArray(parcel, header);
            } else if (fieldId == 3) {
                thirdField = ParcelReader.readString(parcel, header);
            } else if (fieldId == 4) {
                fourthField = ParcelReader.readString(parcel, header);
            } else if (fieldId != 5) {
                ParcelReader.skipField(parcel, header);
            } else {
                fifthField = ParcelReader.readString(parcel, header);
            }
        }
        ParcelReader.ensureAtEnd(parcel, end);
        return new PublicKeyCredentialUserEntity(bytes, thirdField, fourthField, fifthField);
    }

    @Override
    public final Object[] newArray(int size) {
        return new PublicKeyCredentialUserEntity[size];
    }
}
