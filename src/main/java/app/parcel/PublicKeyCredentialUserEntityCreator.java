/*
 * Reconstructs a PublicKeyCredentialUserEntity from a parcel: field 2 is read as a byte-array id,
 * fields 3, 4 and 5 as the name, icon and display-name strings, and other ids are skipped.
 */
package app.parcel;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.fido.fido2.api.common.PublicKeyCredentialUserEntity;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

public final class PublicKeyCredentialUserEntityCreator implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel parcel) {
        // Every value defaults to null, so an object carrying only field 2 yields an entity whose
        // three strings are null.
        byte[] id = null;
        String name = null;
        String icon = null;
        String displayName = null;
        int end = SafeParcelReader.validateObjectHeader(parcel);
        while (parcel.dataPosition() < end) {
            int header = SafeParcelReader.readHeader(parcel);
            int fieldId = SafeParcelReader.getFieldId(header);
            if (fieldId == 2) {
                id = SafeParcelReader.createByteArray(parcel, header);
            } else if (fieldId == 3) {
                name = SafeParcelReader.createString(parcel, header);
            } else if (fieldId == 4) {
                icon = SafeParcelReader.createString(parcel, header);
            } else if (fieldId != 5) {
                SafeParcelReader.skipUnknownField(parcel, header);
            } else {
                displayName = SafeParcelReader.createString(parcel, header);
            }
        }
        SafeParcelReader.ensureAtEnd(parcel, end);
        // Arguments follow field-id order 2 to 5, not the declaration order of the locals.
        return new PublicKeyCredentialUserEntity(id, name, icon, displayName);
    }

    @Override
    public final Object[] newArray(int size) {
        return new PublicKeyCredentialUserEntity[size];
    }
}
