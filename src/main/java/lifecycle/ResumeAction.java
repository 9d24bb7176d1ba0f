/*
 * Deferred onResume call; priority 5 is the highest, so onPause removes it from the tail, as does
 * onStop.
 */
package lifecycle;

final class ResumeAction implements LifecycleAction {

   final LifecycleFragment fragment;

   ResumeAction(LifecycleFragment fragment) {
      this.fragment = fragment;
   }

   @Override
   public final void execute(LifecycleDelegate delegate) {
      this.fragment.delegate.onResume();
   }

   @Override
   public final int getPriority() {
      return 5;
   }


}
