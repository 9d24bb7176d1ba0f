/*
 * Builds a PublicKeyCredentialRpEntity from a safe-parcel object by reading three strings, field 2
 * as id, field 3 as name and field 4 as icon, and skipping any other id.
 */
package app.parcel;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.fido.fido2.api.common.PublicKeyCredentialRpEntity;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

public final class PublicKeyCredentialRpEntityCreator implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel parcel) {
        // Each string remains null unless its field appears.
        String icon = null;
        String name = null;
        String id = null;
        int end = SafeParcelReader.validateObjectHeader(parcel);
        while (parcel.dataPosition() < end) {
            int header = SafeParcelReader.readHeader(parcel);
            int fieldId = SafeParcelReader.getFieldId(header);
            if (fieldId == 2) {
                id = SafeParcelReader.createString(parcel, header);
            } else if (fieldId == 3) {
                name = SafeParcelReader.createString(parcel, header);
            } else if (fieldId != 4) {
                SafeParcelReader.skipUnknownField(parcel, header);
            } else {
                icon = SafeParcelReader.createString(parcel, header);
            }
        }
        SafeParcelReader.ensureAtEnd(parcel, end);
        // The constructor order is id, name, icon, which differs from the order the locals are
        // declared in; keep the mapping by field id when editing.
        return new PublicKeyCredentialRpEntity(id, name, icon);
    }

    @Override
    public final Object[] newArray(int size) {
        return new PublicKeyCredentialRpEntity[size];
    }
}
