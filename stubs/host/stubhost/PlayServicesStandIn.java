/*
 * Stand-in for the Play services app of a device, which Robolectric does not have: Play services'
 * availability check answers that it is installed and up to date. Used where a screen offers an
 * entry only when Play services is there (the canteen map); the maps themselves are the stand-in
 * in stubs/maps.
 */
package stubhost;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(GoogleApiAvailability.class)
public class PlayServicesStandIn {

    @Implementation
    public int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }
}
