/*
 * Proxy over a binder from another process, created by Stub.asInterface.
 */
package lifecycle;

import android.os.IBinder;

import com.google.android.gms.internal.common.zza;

public final class RemoteObjectWrapper extends zza implements ObjectWrapper {
   RemoteObjectWrapper(IBinder iBinder) {
      super(iBinder, "com.google.android.gms.dynamic.IObjectWrapper");
   }
}
