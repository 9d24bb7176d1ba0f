package app.telemetry;

import android.content.Context;
import android.os.Looper;

import com.google.android.gms.common.api.internal.OnConnectionFailedListener;
import com.google.android.gms.common.api.internal.ConnectionCallbacks;

import com.google.android.gms.common.api.Api;

import com.google.android.gms.common.internal.ClientSettings;
import com.google.android.gms.common.internal.TelemetryLoggingOptions;

/**
 * A class to construct the TelemetryClient.
 */
final class TelemetryClientBuilder extends Api.AbstractClientBuilder {
    @Override
    public final Api.Client buildClient (Context context, Looper looper, ClientSettings clientSettings, Object apiOptions,
                              ConnectionCallbacks connectedListener, OnConnectionFailedListener connectionFailedListener) {
        // apiOptions must be a TelemetryLoggingOptions, otherwise this cast throws ClassCastException.
        // Each call builds a new TelemetryClient from the given arguments.
        return new TelemetryClient(context, looper, clientSettings, (TelemetryLoggingOptions) apiOptions, connectionFailedListener, connectedListener);
    }
}
