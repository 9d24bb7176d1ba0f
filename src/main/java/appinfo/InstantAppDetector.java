/*
 * Reports whether the app runs as an instant app and caches the answer in static fields tied to
 * the application context. The method is synchronized, so the check, reset and store act as one
 * step.
 */
package appinfo;

import android.content.Context;

import com.google.android.gms.common.util.PlatformVersion;

/**
 * Helper class for detecting if an app is running on Instant Apps or not.
 */
public abstract class InstantAppDetector {

   private static Context appContext;
   private static Boolean instantAppCache;

   public static synchronized boolean isInstantApp(Context context) {
      Context appContext = context.getApplicationContext();
      // A cache hit needs the very same application context instance, since the comparison is by
      // reference.
      if (InstantAppDetector.appContext != null && InstantAppDetector.instantAppCache != null &&
              InstantAppDetector.appContext == appContext) {
         return instantAppCache;
      }
      InstantAppDetector.instantAppCache = null;
      if (PlatformVersion.isAtLeastO()) {
         InstantAppDetector.instantAppCache = appContext.getPackageManager().isInstantApp();
      } else {
         try {
            // Before Android O, finding this runtime class on the class loader counts as running
            // as an instant app.
            context.getClassLoader().loadClass("com.google.android.instantapps.supervisor"
                 +".InstantAppsRuntime");
            InstantAppDetector.instantAppCache = true;
         } catch (ClassNotFoundException e) {
            InstantAppDetector.instantAppCache = false;
         }
      }
      InstantAppDetector.appContext = appContext;
      return InstantAppDetector.instantAppCache;
   }
}
