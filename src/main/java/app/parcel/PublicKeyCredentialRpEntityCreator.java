package app.parcel;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.fido.fido2.api.common.PublicKeyCredentialRpEntity;

import app.serialization.ParcelReader;

public final class PublicKeyCredentialRpEntityCreator implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel parcel) {
        // An absent field leaves its string null.
        String fourthField = null;
        String thirdField = null;
        String secondField = null;
        int end = ParcelReader.readObjectEnd(parcel);
        // Fields 2, 3 and 4 are strings and map to the constructor arguments in that order. Other
        // fields are skipped.
        while (parcel.dataPosition() < end) {
            int header = ParcelReader.readFieldHeader(parcel);
            int fieldId = ParcelReader.getFieldId(header);
            if (fieldId == 2) {
                secondField = ParcelReader.readString(parcel, header);
            } else if (fieldId == 3) {
                thirdField = ParcelReader.readString(parcel, header);
            } else if (fieldId != 4) {
                ParcelReader.skipField(parcel, header);
            } else {
                fourthField = ParcelReader.readString(parcel, header);
            }
        }
        ParcelReader.ensureAtEnd(parcel, end);
        return new PublicKeyCredentialRpEntity(secondField, thirdField, fourthField);
    }

    @Override
    public final Object[] newArray(int size) {
        return new PublicKeyCredentialRpEntity[size];
    }
}
