/*
 * Deferred onCreate call carrying the creation bundle; priority 1 lets onDestroy drop it while it
 * is still at the queue's tail.
 */
package lifecycle;

import android.os.Bundle;

final class CreateAction implements LifecycleAction {

   final LifecycleFragment fragment;
   final Bundle bundle;

   CreateAction(LifecycleFragment fragment, Bundle bundle) {
      this.fragment = fragment;
      this.bundle = bundle;
   }

   @Override
   public final void execute(LifecycleDelegate delegate) {
      this.fragment.delegate.onCreate(this.bundle);
   }

   @Override
   public final int getPriority() {
      return 1;
   }


}
