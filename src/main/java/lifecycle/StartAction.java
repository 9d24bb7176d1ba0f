/*
 * Deferred onStart call; priority 4 means onStop removes it along with any ResumeAction queued
 * after it.
 */
package lifecycle;

final class StartAction implements LifecycleAction {

   final LifecycleFragment fragment;

   StartAction(LifecycleFragment fragment) {
      this.fragment = fragment;
   }

   @Override
   public final void execute(LifecycleDelegate delegate) {
      this.fragment.delegate.onStart();
   }

   @Override
   public final int getPriority() {
      return 4;
   }


}
