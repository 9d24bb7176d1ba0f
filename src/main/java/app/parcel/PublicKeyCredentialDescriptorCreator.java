/*
 * Rebuilds a PublicKeyCredentialDescriptor from a parcel: field 2 gives the type string, field 3
 * the id bytes and field 4 a list of Transport values made by Transport.CREATOR, while other ids
 * are skipped. The three values reach the constructor in that order only after the whole object
 * has been read.
 */
package app.parcel;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.fido.common.Transport;
import com.google.android.gms.fido.fido2.api.common.PublicKeyCredentialDescriptor;

import java.util.ArrayList;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

public final class PublicKeyCredentialDescriptorCreator implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel parcel) {
        // All three locals start as null, so any field that is missing reaches the constructor as
        // null.
        byte[] id = null;
        ArrayList transports = null;
        int end = SafeParcelReader.validateObjectHeader(parcel);
        String type = null;
        while (parcel.dataPosition() < end) {
            int header = SafeParcelReader.readHeader(parcel);
            int fieldId = SafeParcelReader.getFieldId(header);
            if (fieldId == 2) {
                type = SafeParcelReader.createString(parcel, header);
            } else if (fieldId == 3) {
                id = SafeParcelReader.createByteArray(parcel, header);
            } else if (fieldId != 4) {
                SafeParcelReader.skipUnknownField(parcel, header);
            } else {
                transports = SafeParcelReader.createTypedList(parcel, header, Transport.CREATOR);
            }
        }
        SafeParcelReader.ensureAtEnd(parcel, end);
        return new PublicKeyCredentialDescriptor(type, id, transports);
    }

    @Override
    public final Object[] newArray(int size) {
        return new PublicKeyCredentialDescriptor[size];
    }
}
