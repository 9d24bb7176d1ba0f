package app.telemetry;

import android.content.Context;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;

import com.google.android.gms.common.Feature;
import com.google.android.gms.common.internal.c_2;

import gmsapi.ConnectionFailureListener;
import gmsapi.ConnectionListener;

import gmsfeatures.FeatureSets;

import gmsinternal.ClientConfig;
import gmsinternal.TelemetryOptions;

/**
 * Google Play Services Telemetry Client
 */
public final class TelemetryClient extends c_2 {
    private final TelemetryOptions clientOptions;

    public TelemetryClient(Context context, Looper looper, ClientConfig clientSettings,
                              TelemetryOptions apiOptions, ConnectionFailureListener connectionFailedListener,
                              ConnectionListener connectedListener) {
        // The options are kept so x() can return them as a Bundle.
        super(context, looper, 270, clientSettings, connectionFailedListener, connectedListener);
        clientOptions = apiOptions;
    }

    @Override
    protected final String B() {
        // Must equal the descriptor passed to queryLocalInterface in p(); both name the same
        // service interface.
        return "com.google.android.gms.common.internal.service.IClientTelemetryService";
    }   // method B

    @Override
    protected final String C() {
        return "com.google.android.gms.common.telemetry.service.START";
    }   // method C

    @Override
    public final int f() {
        return 203400000;
    }   // method f

    @Override
    protected final boolean F() {
        return true;
    }   // method F

    @Override
    protected final Bundle x() {
        return this.clientOptions.toBundle();
    }   // method x

    @Override
    protected final IInterface p(IBinder iBinder) {
        // A null binder yields null rather than a proxy.
        if (iBinder == null)
            return null;
        // A binder in this process may return its own interface object; it is reused only when it
        // already is a ClientTelemetryServiceProxy, otherwise the binder is wrapped.
        IInterface iInterface = iBinder.queryLocalInterface("com.google.android.gms.common.internal.service.IClientTelemetryService");
        if (!(iInterface instanceof ClientTelemetryServiceProxy))
            return new ClientTelemetryServiceProxy(iBinder);
        return (ClientTelemetryServiceProxy) iInterface;
    }   // method p

    @Override
    public final Feature[] s() {
        return FeatureSets.SERVICE_FEATURES;
    }   // method s
}   // class TelemetryClient
