/*
 * Connects to the Play services client telemetry service. The GmsClient base uses the start action
 * and descriptor below to reach the service and attaches the options Bundle to the service
 * request. It then hands the returned binder to createServiceInterface, whose
 * ClientTelemetryServiceProxy is what getService() later yields to senders such as
 * TelemetrySendOperation.
 */
package app.telemetry;

import android.content.Context;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;

import com.google.android.gms.common.Feature;
import com.google.android.gms.common.internal.GmsClient;

import com.google.android.gms.common.api.internal.OnConnectionFailedListener;
import com.google.android.gms.common.api.internal.ConnectionCallbacks;

import com.google.android.gms.internal.base.zad;

import com.google.android.gms.common.internal.ClientSettings;
import com.google.android.gms.common.internal.TelemetryLoggingOptions;

/**
 * Google Play Services Telemetry Client
 */
public final class TelemetryClient extends GmsClient {
    /**
     * Options given at construction; they are read only when the service request is built.
     */
    private final TelemetryLoggingOptions clientOptions;

    public TelemetryClient(Context context, Looper looper, ClientSettings clientSettings,
                              TelemetryLoggingOptions apiOptions, OnConnectionFailedListener connectionFailedListener,
                              ConnectionCallbacks connectedListener) {
        // The options are kept so getGetServiceRequestExtraArgs() can return them as a Bundle.
        super(context, looper, 270, clientSettings, connectedListener, connectionFailedListener);
        clientOptions = apiOptions;
    }

    @Override
    protected final String getServiceDescriptor() {
        // Must equal the descriptor passed to queryLocalInterface in createServiceInterface();
        // both name the same service interface.
        return "com.google.android.gms.common.internal.service.IClientTelemetryService";
    }   // method getServiceDescriptor

    @Override
    protected final String getStartServiceAction() {
        // Action of the intent used to start the service.
        return "com.google.android.gms.common.telemetry.service.START";
    }   // method getStartServiceAction

    @Override
    public final int getMinApkVersion() {
        return 203400000;
    }   // method getMinApkVersion

    @Override
    protected final boolean getUseDynamicLookup() {
        return true;
    }   // method getUseDynamicLookup

    @Override
    protected final Bundle getGetServiceRequestExtraArgs() {
        return this.clientOptions.zaa();
    }   // method getGetServiceRequestExtraArgs

    @Override
    protected final IInterface createServiceInterface(IBinder iBinder) {
        // With no binder there is nothing to wrap, so null is returned.
        if (iBinder == null)
            return null;
        // The local object is used when it is already a proxy; otherwise the raw binder is wrapped
        // in a new ClientTelemetryServiceProxy.
        IInterface iInterface = iBinder.queryLocalInterface("com.google.android.gms.common.internal.service.IClientTelemetryService");
        if (!(iInterface instanceof ClientTelemetryServiceProxy))
            return new ClientTelemetryServiceProxy(iBinder);
        return (ClientTelemetryServiceProxy) iInterface;
    }   // method createServiceInterface

    @Override
    public final Feature[] getApiFeatures() {
        return zad.zab;
    }   // method getApiFeatures
}   // class TelemetryClient
