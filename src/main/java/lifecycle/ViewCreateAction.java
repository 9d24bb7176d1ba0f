/*
 * Deferred onCreateView call that keeps the FrameLayout already returned to the host, so the
 * delegate's view can be placed into it later.
 */
package lifecycle;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.FrameLayout;

final class ViewCreateAction implements LifecycleAction {

   final LifecycleFragment fragment;
   final FrameLayout layout;
   final LayoutInflater inflater;
   final ViewGroup container;
   final Bundle savedState;

   ViewCreateAction(LifecycleFragment fragment, FrameLayout layout, LayoutInflater inflater, ViewGroup container,
                    Bundle savedState) {
      this.fragment = fragment;
      this.layout = layout;
      this.inflater = inflater;
      this.container = container;
      this.savedState = savedState;
   }

   @Override
   public final void execute(LifecycleDelegate delegate) {
      // Clears whatever the frame holds, such as the error view shown while no delegate existed;
      // otherwise both views would remain.
      this.layout.removeAllViews();
      this.layout.addView(this.fragment.delegate.onCreateView(this.inflater, this.container, this.savedState));
   }

   @Override
   public final int getPriority() {
      // Priority 2 lets onDestroyView remove it, but only while it is at the queue's tail.
      return 2;
   }


}
