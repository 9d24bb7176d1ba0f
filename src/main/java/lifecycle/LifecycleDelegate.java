/*
 * Receives the lifecycle calls LifecycleFragment forwards; onCreate, onCreateView,
 * onActivityCreated, onStart and onResume may arrive late as replayed actions, while the rest
 * arrive only once it exists.
 */
package lifecycle;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public interface LifecycleDelegate {

   void onActivityCreated(Activity activity, Bundle savedInstanceState, Bundle persistentState);

   void onCreate(Bundle bundle);

   View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle);

   void onDestroy();

   void onLowMemory();

   void onPause();

   void onDestroyView();

   void onSaveInstanceState(Bundle bundle);

   void onResume();

   void onStop();

   void onStart();
}
