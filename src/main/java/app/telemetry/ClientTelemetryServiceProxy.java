package app.telemetry;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import com.google.android.gms.common.internal.TelemetryData;
import com.google.android.gms.internal.base.zaa;
import com.google.android.gms.internal.base.zac;

/**
 * Proxy for the IClientTelemetryService binder, created by TelemetryClient.createServiceInterface.
 */
public final class ClientTelemetryServiceProxy extends zaa {
    ClientTelemetryServiceProxy(IBinder iBinder) {
        super(iBinder, "com.google.android.gms.common.internal.service.IClientTelemetryService");
    }

    /**
     * Sends the data as a one-way call (transaction 1); the call does not wait for the service.
     */
    public final void logTelemetryData(TelemetryData telemetryData) throws RemoteException {
        Parcel data = zaa();
        zac.zac(data, telemetryData);
        zad(1, data);
    }
}
