package app.telemetry;

import android.content.Context;

import com.google.android.gms.common.internal.TelemetryData;

import gmsclient.ApiDescriptor;
import gmsclient.ApiHandle;

import gmsfeatures.FeatureSets;

import gmsinternal.TelemetryLogClient;
import gmsinternal.TelemetryOptions;

import gmstasks.TaskHandle;

/**
 * An API for sending telemetry data.
 */
public final class TelemetryClientApi extends ApiHandle implements TelemetryLogClient {
    /**
     * The key identifying clients of this API.
     */
    private static final ApiDescriptor.ClientKey clientKey = new ApiDescriptor.ClientKey();

    /**
     * A clientFactory used to create clients for this API.
     */
    private static final ApiDescriptor.ClientFactory clientFactory =
            new TelemetryClientBuilder();

    /**
     * the TelemetryClient API
     */
    private static final ApiDescriptor telemetryApi =
            new ApiDescriptor("ClientTelemetry.API", clientFactory, clientKey);

    public static final int noFlags = 0;

    /**
     * Constructed with the context and options from which it was formed.
     * @param context context for the client.
     * @param options options.
     */
    public TelemetryClientApi(Context context, TelemetryOptions options) {
        // All instances share one static ApiDescriptor named "ClientTelemetry.API", whose factory
        // builds TelemetryClient instances from the given options.
        super(context, telemetryApi, options, ApiHandle.Settings.DEFAULTS);
    }

    /**
     * Each call wraps the data in a fresh TelemetrySendOperation and returns the handle from
     * execute; the data is not inspected here.
     */
    @Override
    public final TaskHandle log(TelemetryData t) {
        com.google.android.gms.common.api.internal.d_2.a_2 builder =
                com.google.android.gms.common.api.internal.d_2.a();
        builder.d(FeatureSets.CALL_FEATURES);
        builder.c(false);
        // send telemetry data
        builder.b(new TelemetrySendOperation(t));
        return execute(builder.a());
    }   // method log
}   // class TelemetryClientApi
