package app.telemetry;

import android.content.Context;
import android.os.Looper;

import gmsapi.ConnectionFailureListener;
import gmsapi.ConnectionListener;

import gmsclient.ApiDescriptor;

import gmsinternal.ClientConfig;
import gmsinternal.TelemetryOptions;

/**
 * A class to construct the TelemetryClient.
 */
final class TelemetryClientBuilder extends ApiDescriptor.ClientFactory {
    @Override
    public final ApiDescriptor.ApiClient createClient (Context context, Looper looper, ClientConfig clientSettings, Object apiOptions,
                              ConnectionFailureListener connectionFailedListener, ConnectionListener connectedListener) {
        // apiOptions must be a TelemetryOptions, otherwise this cast throws ClassCastException.
        // Each call builds a new TelemetryClient from the given arguments.
        TelemetryOptions options = (TelemetryOptions) apiOptions;
        return new TelemetryClient(context, looper, clientSettings, options, connectionFailedListener, connectedListener);
    }
}
