package app.parcel;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.fido.fido2.api.common.zzn;
import com.google.android.gms.fido.fido2.api.common.zzp;

import java.util.ArrayList;

import app.serialization.ParcelReader;

public final class CredentialListCreator implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel parcel) {
        // Stays null, not empty, when field 1 is absent.
        ArrayList list = null;
        int end = ParcelReader.readObjectEnd(parcel);
        // Field 1 holds a typed list built with zzn.CREATOR, and other fields are skipped.
        while (parcel.dataPosition() < end) {
            int header = ParcelReader.readFieldHeader(parcel);
            if (ParcelReader.getFieldId(header) != 1) {
                ParcelReader.skipField(parcel, header);
            } else {
                list = ParcelReader.readTypedList(parcel, header, zzn.CREATOR);
            }
        }
        ParcelReader.ensureAtEnd(parcel, end);
        return new zzp(list);
    }

    @Override
    public final Object[] newArray(int size) {
        return new zzp[size];
    }
}
