package app.telemetry;

import com.google.android.gms.common.internal.TelemetryData;

import gmsapi.RemoteOperation;

import gmstasks.TaskCompleter;

/**
 * An operation which sends the specified TelemetryData through the telemetry service.
 */
public final class TelemetrySendOperation implements RemoteOperation {

    private final TelemetryData telemetryData;

    /**
     * @param telemetryData the specific data to be sent.
     */
    public TelemetrySendOperation(TelemetryData telemetryData) {
        this.telemetryData = telemetryData;
    }

    @Override
    public final void accept(Object api, Object taskCompletionSource) {
        TelemetryData t = this.telemetryData;
        // api must be a TelemetryClient and taskCompletionSource a TaskCompleter, or these casts
        // throw ClassCastException.
        com.google.android.gms.common.internal.b_2 client = (TelemetryClient) api;
        TaskCompleter taskCompletionSource1 = (TaskCompleter) taskCompletionSource;

        int taskId = TelemetryClientApi.noFlags;
        ClientTelemetryServiceProxy service = (ClientTelemetryServiceProxy) client.A();
        // use service to send telemetry data
        service.logTelemetryData(t);

        // Reached only if logTelemetryData returns normally; an exception leaves the task without
        // a result from here.
        taskCompletionSource1.setResult(null);
    }
}
