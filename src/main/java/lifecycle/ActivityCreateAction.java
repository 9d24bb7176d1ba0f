/*
 * Deferred onActivityCreated call that holds the activity and both bundles until a delegate
 * exists; execute reads the fragment's delegate field, which DelegateListener sets before
 * replaying.
 */
package lifecycle;

import android.app.Activity;
import android.os.Bundle;

final class ActivityCreateAction implements LifecycleAction {

   final LifecycleFragment fragment;
   final Activity activity;
   final Bundle savedInstanceState;
   final Bundle persistentState;

   ActivityCreateAction(LifecycleFragment fragment, Activity activity, Bundle savedInstanceState,
                        Bundle persistentState) {
      this.fragment = fragment;
      this.activity = activity;
      this.savedInstanceState = savedInstanceState;
      this.persistentState = persistentState;
   }

   @Override
   public final void execute(LifecycleDelegate delegate) {
      this.fragment.delegate.onActivityCreated(this.activity, this.savedInstanceState, this.persistentState);
   }

   @Override
   public final int getPriority() {
      // Priority 0 is below every level LifecycleFragment pops at, so no teardown event removes
      // this action.
      return 0;
   }


}
