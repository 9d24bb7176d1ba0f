/*
 * Sits between host lifecycle calls and a delegate that may not exist yet. Creation-side events go
 * through executeOrQueue, which runs them at once or queues an action and asks the subclass for a
 * delegate. DelegateListener later replays that queue. Teardown events call the delegate directly
 * or, without one, pop queued actions whose priority reaches the event's level. Bundles seen while
 * waiting are merged into savedState, so onSaveInstanceState can still return them.
 */
package lifecycle;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.internal.zac;

import java.util.LinkedList;

/**
 * Forwards Fragment lifecycle events to a delegate.
 * <p/>
 * Derived classes implement createDelegate(). Until the delegate is available, events are queued and replayed
 * once it has been created.
 */
public abstract class LifecycleFragment {

   private final OnDelegateCreatedListener listener = new DelegateListener(this);
   LifecycleDelegate delegate;
   /**
    * Merged copy of each non-null bundle passed in while no delegate exists; later keys overwrite
    * earlier ones.
    */
   Bundle savedState;
   /**
    * Created lazily by the first queued action and stays null while every call finds a delegate.
    */
   LinkedList<LifecycleAction> pendingActions;

   /**
    * Creates the delegate and reports it to the given listener.
    */
   protected abstract void createDelegate(OnDelegateCreatedListener listener);


   /**
    * Builds a fallback in the given layout from the Play services availability code: a vertical
    * column with a message, plus a button with id button1 only when a resolution intent exists.
    */
   public static void createErrorView(FrameLayout frameLayout) {
      GoogleApiAvailability avail = GoogleApiAvailability.getInstance();
      Context context = frameLayout.getContext();
      int code = avail.isGooglePlayServicesAvailable(context);
      String message = zac.zad(context, code);
      String action = zac.zac(context, code);
      LinearLayout linearLayout = new LinearLayout(frameLayout.getContext());
      linearLayout.setOrientation(LinearLayout.VERTICAL);
      linearLayout.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams
              .WRAP_CONTENT));
      frameLayout.addView(linearLayout);
      TextView messageText = new TextView(frameLayout.getContext());
      messageText.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams
              .WRAP_CONTENT));
      messageText.setText(message);
      linearLayout.addView(messageText);
      Intent intent = avail.getErrorResolutionIntent(context, code, null);
      if (intent != null) {
         Button actionButton = new Button(context);
         actionButton.setId(android.R.id.button1);
         actionButton.setLayoutParams(new FrameLayout.LayoutParams(
                 ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
         actionButton.setText(action);
         linearLayout.addView(actionButton);
         actionButton.setOnClickListener(new IntentClickListener(context, intent));
      }
   }

   public LifecycleDelegate getDelegate() {
      return delegate;
   }

   /**
    * Pops actions as long as they are >= the specified action level.
    */
   private final void popActionsAbove(int actionLevel) {
      // Pops only from the tail and stops at the first lower priority; e.g. with Create(1),
      // ViewCreate(2), Start(4), Resume(5) queued, level 4 removes Resume and Start and keeps the
      // first two.
      while (!pendingActions.isEmpty() && pendingActions.getLast().getPriority() >= actionLevel) {
         pendingActions.removeLast();
      }
   }

   /**
    * Performs the given action when delegate is available, or queues it for later execution.
    *
    * @param bundle state to keep until the delegate is available, may be null
    * @param action to perform when delegate is available.
    */
   private final void executeOrQueue(Bundle bundle, LifecycleAction action) {
      if (delegate != null) {
         action.execute(delegate);
      } else {
         if (pendingActions == null) {
            pendingActions = new LinkedList();
         }
         pendingActions.add(action);

         if (bundle != null) {
            if (savedState == null) {
               // Cloning keeps later changes to the caller's bundle out of savedState; later
               // bundles are merged in with putAll.
               savedState = (Bundle) bundle.clone();
            } else {
               savedState.putAll(bundle);
            }
         }
         // Requested on every queued call, not just the first; a subclass that reports through the
         // listener right away causes the just-queued action to run.
         createDelegate(listener);
      }
   }

   protected void showErrorView(FrameLayout frameLayout) {
      createErrorView(frameLayout);
   }

   public void onCreate(final Bundle bundle) {
      executeOrQueue(bundle, new CreateAction(this, bundle));
   }

   public View onCreateView(LayoutInflater layoutInflater, final ViewGroup viewGroup,
                            final Bundle bundle) {
      final FrameLayout frameLayout = new FrameLayout(layoutInflater.getContext());
      executeOrQueue(bundle, new ViewCreateAction(this, frameLayout, layoutInflater, viewGroup, bundle));
      // Still null means no delegate was reported during the call, so an error view fills the
      // frame until ViewCreateAction replaces it.
      if (delegate == null) {
         showErrorView(frameLayout);
      }
      return frameLayout;
   }

   public void onDestroy() {
      if (delegate != null) {
         delegate.onDestroy();
         return;
      }

      popActionsAbove(1);
   }

   public void onDestroyView() {
      if (delegate != null) {
         delegate.onDestroyView();
         return;
      }
      popActionsAbove(2);
   }

   public void onActivityCreated(Activity activity, Bundle bundle, Bundle persistentState) {
      // Only the persistent bundle is merged into savedState; the saved instance bundle travels
      // with the action alone.
      executeOrQueue(persistentState, new ActivityCreateAction(this, activity, bundle, persistentState));
   }

   public void onLowMemory() {
      // Not queued: without a delegate this event is dropped.
      if (delegate != null) {
         delegate.onLowMemory();
      }
   }

   public void onPause() {
      if (delegate != null) {
         delegate.onPause();
         return;
      }
      popActionsAbove(5);
   }

   public void onResume() {
      executeOrQueue(null, new ResumeAction(this));
   }

   public void onSaveInstanceState(Bundle bundle) {
      if (delegate != null) {
         delegate.onSaveInstanceState(bundle);
         return;
      }
      // Without a delegate, the bundles gathered while waiting are handed back so their state is
      // not lost.
      if (savedState != null) {
         bundle.putAll(savedState);
      }
   }

   public void onStart() {
      executeOrQueue(null, new StartAction(this));
   }

   public void onStop() {
      if (delegate != null) {
         delegate.onStop();
         return;
      }
      popActionsAbove(4);
   }
}
