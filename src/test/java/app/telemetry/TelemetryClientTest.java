/*
 * Tests the telemetry client in two ways. Without Play services, the task from
 * TelemetryClientApi.log must fail with API_NOT_CONNECTED. In the second case, a broker Binder is
 * registered for the com.google.android.gms package and hands out a service Binder. The client
 * built by TelemetryClientBuilder must then connect, put its API name into the service request,
 * and deliver TelemetryData through TelemetrySendOperation to the service Binder.
 */
package app.telemetry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.internal.ConnectionCallbacks;
import com.google.android.gms.common.internal.ClientSettings;
import com.google.android.gms.common.internal.GetServiceRequest;
import com.google.android.gms.common.internal.IGmsCallbacks;
import com.google.android.gms.common.internal.MethodInvocation;
import com.google.android.gms.common.internal.TelemetryData;
import com.google.android.gms.common.internal.TelemetryLoggingOptions;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TelemetryClientTest {

    /**
     * This is the interface descriptor that the service Binder enforces; a parcel written for any
     * other descriptor makes enforceInterface throw.
     */
    private static final String SERVICE = "com.google.android.gms.common.internal.service.IClientTelemetryService";
    private static final TelemetryLoggingOptions OPTIONS = TelemetryLoggingOptions.builder().setApi("campus").build();

    private static TelemetryData data() {
        return new TelemetryData(3, Collections.singletonList(new MethodInvocation(270, 0, 0, 10L, 20L, null, null, 0)));
    }

    @Test
    public void logTaskFailsWithoutPlayServices() throws Exception {
        Task task = new TelemetryClientApi(RuntimeEnvironment.getApplication(), OPTIONS).log(data());
        // The task completes asynchronously on the main looper, so the loop idles the looper every
        // 20 ms for up to 250 rounds, about five seconds, until it is done.
        for (int i = 0; i < 250 && !task.isComplete(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(task.isComplete());
        // GoogleApiManager built a TelemetryClient, found no usable Play services and failed the call.
        ApiException failure = (ApiException) task.getException();
        assertEquals(CommonStatusCodes.API_NOT_CONNECTED, failure.getStatusCode());
        assertTrue(failure.getMessage().contains("ClientTelemetry.API is not available"));
    }

    @Test
    public void clientHandsItsRequestToPlayServicesAndSendsTheData() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        GetServiceRequest[] request = new GetServiceRequest[1];
        TelemetryData[] sent = new TelemetryData[1];
        Binder service = new Binder() {
            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
                // Only transaction code 1 with a non-zero presence flag, the AIDL marker for a
                // non-null parcelable, is parsed as TelemetryData; other calls are accepted and
                // ignored.
                data.enforceInterface(SERVICE);
                if (code == 1 && data.readInt() != 0) {
                    sent[0] = TelemetryData.CREATOR.createFromParcel(data);
                }
                return true;
            }
        };
        // With a null owner, attachInterface records only the descriptor, so queryLocalInterface
        // yields no local object and callers reach the Binder through onTransact.
        service.attachInterface(null, SERVICE);
        // Where the Play services app would answer: its broker takes the request and hands back the service.
        Binder broker = new Binder() {
            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws android.os.RemoteException {
                data.enforceInterface("com.google.android.gms.common.internal.IGmsServiceBroker");
                // The callbacks binder is read before the request, matching the order of the
                // incoming parcel. The callbacks are cast to the local IGmsCallbacks, and
                // onPostInitComplete then hands back the service Binder with status 0, which
                // completes the connection.
                IBinder callbacks = data.readStrongBinder();
                if (code == 46 && data.readInt() != 0) {
                    request[0] = GetServiceRequest.CREATOR.createFromParcel(data);
                }
                ((IGmsCallbacks) callbacks.queryLocalInterface("com.google.android.gms.common.internal.IGmsCallbacks"))
                        .onPostInitComplete(0, service, null);
                reply.writeNoException();
                return true;
            }
        };
        // Robolectric answers a bindService for this component with the broker, which is how the
        // client's bind reaches it.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName("com.google.android.gms", "Broker"), broker);

        boolean[] connected = new boolean[1];
        TelemetryClient client = (TelemetryClient) new TelemetryClientBuilder().buildClient(app, Looper.getMainLooper(),
                ClientSettings.createDefault(app), OPTIONS, new ConnectionCallbacks() {
                    @Override
                    public void onConnected(Bundle bundle) {
                        connected[0] = true;
                    }

                    @Override
                    public void onConnectionSuspended(int cause) {
                    }
                }, (ConnectionResult result) -> { });
        // getRemoteService runs once the connection reports back; it is the call that sends the
        // GetServiceRequest to the broker.
        client.connect(result -> client.getRemoteService(null, Collections.emptySet()));
        // Idling the main looper runs the queued binding and callbacks before anything is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("com.google.android.gms.common.telemetry.service.START", shadowOf(app).getNextStartedService().getAction());

        assertEquals("campus", request[0].getExtraArgs().getString("api"));
        assertTrue(client.isConnected());

        // The send operation is invoked directly with a fresh completion source. Its task must
        // succeed, and the service must have parsed back the 3 and the single MethodInvocation
        // built by data().
        TaskCompletionSource<Void> result = new TaskCompletionSource<>();
        new TelemetrySendOperation(data()).accept(client, result);
        assertTrue(result.getTask().isSuccessful());
        assertEquals(3, sent[0].zaa());
        assertEquals(1, sent[0].zab().size());
    }
}
