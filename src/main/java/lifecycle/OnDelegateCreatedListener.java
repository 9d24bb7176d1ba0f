package lifecycle;

/**
 * Told by LifecycleFragment.createDelegate once the delegate exists, so the queued events can be
 * replayed on it.
 */
public interface OnDelegateCreatedListener {

   void onDelegateCreated(LifecycleDelegate delegate);
}
