package app.telemetry;

import android.content.Context;

import com.google.android.gms.common.internal.TelemetryData;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApi;

import com.google.android.gms.internal.base.zad;

import com.google.android.gms.common.internal.TelemetryLoggingClient;
import com.google.android.gms.common.internal.TelemetryLoggingOptions;

import com.google.android.gms.tasks.Task;

/**
 * An API for sending telemetry data.
 */
public final class TelemetryClientApi extends GoogleApi<TelemetryLoggingOptions> implements TelemetryLoggingClient {
    /**
     * The key identifying clients of this API.
     */
    private static final Api.ClientKey clientKey = new Api.ClientKey();

    /**
     * A clientFactory used to create clients for this API.
     */
    private static final Api.AbstractClientBuilder clientFactory =
            new TelemetryClientBuilder();

    /**
     * the TelemetryClient API
     */
    private static final Api telemetryApi =
            new Api("ClientTelemetry.API", clientFactory, clientKey);

    /**
     * Constructed with the context and options from which it was formed.
     * @param context context for the client.
     * @param options options.
     */
    public TelemetryClientApi(Context context, TelemetryLoggingOptions options) {
        // All instances share one static Api named "ClientTelemetry.API", whose factory
        // builds TelemetryClient instances from the given options.
        super(context, telemetryApi, options, GoogleApi.Settings.DEFAULT_SETTINGS);
    }

    /**
     * Each call wraps the data in a fresh TelemetrySendOperation and returns the handle from
     * doBestEffortWrite; the data is not inspected here.
     */
    @Override
    public final Task log(TelemetryData t) {
        com.google.android.gms.common.api.internal.TaskApiCall.Builder builder =
                com.google.android.gms.common.api.internal.TaskApiCall.builder();
        builder.setFeatures(zad.zaa);
        builder.setAutoResolveMissingFeatures(false);
        // send telemetry data
        builder.run(new TelemetrySendOperation(t));
        return doBestEffortWrite(builder.build());
    }   // method log
}   // class TelemetryClientApi
