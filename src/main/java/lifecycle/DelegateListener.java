/*
 * Stores the new delegate on the fragment first, because queued actions read that field, then
 * replays them in arrival order, empties the queue and drops the merged bundle.
 */
package lifecycle;

import java.util.Iterator;

final class DelegateListener implements OnDelegateCreatedListener {

   final LifecycleFragment fragment;

   DelegateListener(LifecycleFragment fragment) {
      this.fragment = fragment;
   }

   @Override
   public final void onDelegateCreated(LifecycleDelegate delegate) {
      this.fragment.delegate = delegate;
      Iterator it = this.fragment.pendingActions.iterator();
      while (it.hasNext()) {
         ((LifecycleAction) it.next()).execute(this.fragment.delegate);
      }
      this.fragment.pendingActions.clear();
      this.fragment.savedState = null;
   }

}
