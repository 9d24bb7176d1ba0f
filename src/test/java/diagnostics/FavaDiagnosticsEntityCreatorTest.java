/*
 * Checks that FavaDiagnosticsEntityCreator reads back an entity that
 * FavaDiagnosticsEntity.writeToParcel wrote, first field by field and then by comparing the bytes
 * of both parcels.
 */
package diagnostics;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.os.Parcel;

import com.google.android.gms.common.server.FavaDiagnosticsEntity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FavaDiagnosticsEntityCreatorTest {

    @Test
    public void readsBackWhatFavaDiagnosticsEntityWrites() {
        Parcel parcel = Parcel.obtain();
        new FavaDiagnosticsEntity(1, "campus", 7).writeToParcel(parcel, 0);
        // The parcel is rewound to its start before reading; otherwise reading would begin at the
        // end of the written data.
        parcel.setDataPosition(0);
        FavaDiagnosticsEntity read = (FavaDiagnosticsEntity) new FavaDiagnosticsEntityCreator().createFromParcel(parcel);
        assertEquals("campus", read.zab);
        assertEquals(7, read.zac);

        // Written again, the copy gives the same bytes, so the version field came back too.
        Parcel again = Parcel.obtain();
        read.writeToParcel(again, 0);
        assertArrayEquals(parcel.marshall(), again.marshall());
        parcel.recycle();
        again.recycle();
    }
}
