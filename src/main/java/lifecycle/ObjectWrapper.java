/*
 * Binder interface under the IObjectWrapper descriptor; Stub.asInterface turns a raw IBinder into
 * an ObjectWrapper.
 */
package lifecycle;

import android.os.IBinder;
import android.os.IInterface;

public interface ObjectWrapper extends IInterface {

   abstract class Stub extends com.google.android.gms.internal.common.zzb implements ObjectWrapper {
      public Stub() {
         super("com.google.android.gms.dynamic.IObjectWrapper");
      }

      public static ObjectWrapper asInterface(IBinder iBinder) {
         if (iBinder == null) {
            return null;
         }

         // A binder in this process yields its own object; otherwise this is null and a
         // RemoteObjectWrapper proxy is built, while a null binder returns null.
         IInterface iInterface = iBinder.queryLocalInterface("com.google.android.gms.dynamic.IObjectWrapper");
         if (iInterface instanceof ObjectWrapper) {
            return (ObjectWrapper) iInterface;
         }

         return new RemoteObjectWrapper(iBinder);
      }
   }
}
