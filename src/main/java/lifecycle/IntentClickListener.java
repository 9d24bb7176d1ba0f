package lifecycle;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.View;

/**
 * Starts the resolution intent of the error view's button; a missing activity is only logged.
 */
final class IntentClickListener implements View.OnClickListener {

   final Context context;
   final Intent intent;

   IntentClickListener(Context context, Intent intent) {
      this.context = context;
      this.intent = intent;
   }

   @Override
   public final void onClick(View view) {
      try {
         this.context.startActivity(this.intent);
      } catch (ActivityNotFoundException e) {
         Log.e("LifecycleFragment", "Failed to start resolution intent", e);
      }
   }
}
