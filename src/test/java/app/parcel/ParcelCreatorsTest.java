/*
 * Round-trips one instance of each fido type through a Parcel. The instance writes itself, the
 * matching creator from this package reads it back, and the test requires equality and that the
 * creator consumed exactly the bytes written. If a creator reads fields in a different order from
 * the one the type writes, the result is either an unequal object or leftover data.
 */
package app.parcel;

import static org.junit.Assert.assertEquals;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.fido.common.Transport;
import com.google.android.gms.fido.fido2.api.common.FidoAppIdExtension;
import com.google.android.gms.fido.fido2.api.common.GoogleThirdPartyPaymentExtension;
import com.google.android.gms.fido.fido2.api.common.PublicKeyCredentialDescriptor;
import com.google.android.gms.fido.fido2.api.common.PublicKeyCredentialParameters;
import com.google.android.gms.fido.fido2.api.common.PublicKeyCredentialRpEntity;
import com.google.android.gms.fido.fido2.api.common.PublicKeyCredentialUserEntity;
import com.google.android.gms.fido.fido2.api.common.UserVerificationMethodExtension;
import com.google.android.gms.fido.fido2.api.common.zzab;
import com.google.android.gms.fido.fido2.api.common.zzad;
import com.google.android.gms.fido.fido2.api.common.zzag;
import com.google.android.gms.fido.fido2.api.common.zzf;
import com.google.android.gms.fido.fido2.api.common.zzq;
import com.google.android.gms.fido.fido2.api.common.zzs;
import com.google.android.gms.fido.fido2.api.common.zzu;
import com.google.android.gms.fido.fido2.api.common.zzz;

import java.lang.reflect.Constructor;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ParcelCreatorsTest {

    /** Writes the fido object, reads it back with the creator and checks both are equal. */
    private static void assertReadsBack(Parcelable.Creator creator, Parcelable written) {
        Parcel parcel = Parcel.obtain();
        written.writeToParcel(parcel, 0);
        // Writing leaves the position at the end of the data, so it is rewound before the creator
        // reads.
        parcel.setDataPosition(0);
        Object read = creator.createFromParcel(parcel);
        assertEquals(written, read);
        // A data size equal to the final position proves that every written field was read; a
        // creator that skipped a trailing field would stop short.
        assertEquals(parcel.dataSize(), parcel.dataPosition());
        parcel.recycle();
    }

    @Test
    public void eachCreatorReadsBackWhatItsFidoClassWrites() throws Exception {
        // zzq's four-argument constructor is reached by reflection and made accessible so that a
        // zzq can be built for the single-entry list handed to zzs.
        Constructor<zzq> entry = zzq.class.getDeclaredConstructor(long.class, byte[].class, byte[].class, byte[].class);
        entry.setAccessible(true);
        byte[] id = {1, 2, 3};
        byte[] other = {9, 8};

        // Each line pairs a creator with the fido type it reads. The arguments are values other
        // than false or zero, so a field left at its default would break the equality check.
        assertReadsBack(new BooleanHolderCreator(), new zzu(true));
        assertReadsBack(new BooleanValueCreator(), new zzz(true));
        assertReadsBack(new BooleanWrapperCreator(), new zzad(true));
        assertReadsBack(new LongWrapperCreator(), new zzab(42L));
        assertReadsBack(new StringWrapperCreator(), new zzag("campus"));
        assertReadsBack(new ByteArrayPairCreator(), new zzf(id, other));
        // The list carries one real entry, so the creator's list reading is exercised rather than
        // only an empty list.
        assertReadsBack(new CredentialListCreator(),
                new zzs(Collections.singletonList(entry.newInstance(7L, id, other, new byte[]{5}))));
        assertReadsBack(new FidoAppIdExtensionCreator(), new FidoAppIdExtension("https://localhost/app"));
        assertReadsBack(new ThirdPartyPaymentCreator(), new GoogleThirdPartyPaymentExtension(true));
        assertReadsBack(new UserVerificationMethodExtensionCreator(), new UserVerificationMethodExtension(true));
        // Two transports check that the creator reads the whole transport list and not just its
        // first element.
        assertReadsBack(new PublicKeyCredentialDescriptorCreator(),
                new PublicKeyCredentialDescriptor("public-key", id, Arrays.asList(Transport.USB, Transport.INTERNAL)));
        assertReadsBack(new PublicKeyCredentialParametersCreator(), new PublicKeyCredentialParameters("public-key", -7));
        assertReadsBack(new PublicKeyCredentialRpEntityCreator(),
                new PublicKeyCredentialRpEntity("localhost", "Campus", "https://localhost/icon.png"));
        assertReadsBack(new PublicKeyCredentialUserEntityCreator(),
                new PublicKeyCredentialUserEntity(id, "student", "https://localhost/me.png", "A Student"));
    }
}
