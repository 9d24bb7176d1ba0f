/*
 * Reads a PublicKeyCredentialParameters from a safe-parcel object, taking the type string from
 * field 2 and the algorithm as a boxed Integer from field 3, and skipping other ids.
 */
package app.parcel;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.fido.fido2.api.common.PublicKeyCredentialParameters;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

public final class PublicKeyCredentialParametersCreator implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel parcel) {
        // Stays null when field 3 is absent; the constructor takes an int, so unboxing it then
        // throws NullPointerException.
        Integer algorithm = null;
        int end = SafeParcelReader.validateObjectHeader(parcel);
        // Stays null when field 2 is absent and is passed on unchanged.
        String type = null;
        while (parcel.dataPosition() < end) {
            int header = SafeParcelReader.readHeader(parcel);
            int fieldId = SafeParcelReader.getFieldId(header);
            if (fieldId == 2) {
                type = SafeParcelReader.createString(parcel, header);
            } else if (fieldId != 3) {
                SafeParcelReader.skipUnknownField(parcel, header);
            } else {
                algorithm = SafeParcelReader.readIntegerObject(parcel, header);
            }
        }
        SafeParcelReader.ensureAtEnd(parcel, end);
        // The object is built only after the loop and ensureAtEnd, so fields may arrive in any
        // order; field 3 written before field 2 yields the same result as the reverse.
        return new PublicKeyCredentialParameters(type, algorithm);
    }

    @Override
    public final Object[] newArray(int size) {
        return new PublicKeyCredentialParameters[size];
    }
}
