package app.telemetry;

import android.os.RemoteException;

import com.google.android.gms.common.internal.TelemetryData;

import com.google.android.gms.common.api.internal.RemoteCall;

import com.google.android.gms.tasks.TaskCompletionSource;

/**
 * An operation which sends the specified TelemetryData through the telemetry service.
 */
public final class TelemetrySendOperation implements RemoteCall {

    private final TelemetryData telemetryData;

    /**
     * @param telemetryData the specific data to be sent.
     */
    public TelemetrySendOperation(TelemetryData telemetryData) {
        this.telemetryData = telemetryData;
    }

    @Override
    public final void accept(Object api, Object taskCompletionSource) throws RemoteException {
        // api must be a TelemetryClient and taskCompletionSource a TaskCompletionSource, or these
        // casts throw ClassCastException.
        com.google.android.gms.common.internal.BaseGmsClient client = (TelemetryClient) api;
        TaskCompletionSource completionSource = (TaskCompletionSource) taskCompletionSource;

        ClientTelemetryServiceProxy service = (ClientTelemetryServiceProxy) client.getService();
        // use service to send telemetry data
        service.logTelemetryData(telemetryData);

        // Reached only if logTelemetryData returns normally; an exception leaves the task without
        // a result from here.
        completionSource.setResult(null);
    }
}
