package lifecycle;

import android.os.IBinder;

import binder.BaseProxy;

/**
 * Proxy for an IObjectWrapper binder in another process, created by
 * ObjectWrapper.Stub.asInterface.
 */
public final class RemoteObjectWrapper extends BaseProxy implements ObjectWrapper {
   RemoteObjectWrapper(IBinder iBinder) {
      super(iBinder, "com.google.android.gms.dynamic.IObjectWrapper");
   }
}
