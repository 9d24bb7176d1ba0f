package appinfo;

import android.app.AppOpsManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.google.android.gms.common.util.PlatformVersion;

/**
 * Wraps package manager queries for a given context.
 */
public class PackageHelper {

   protected final Context context;

   public PackageHelper(Context context) {
      this.context = context;
   }

   public ApplicationInfo getApplicationInfo(String packageName, int flags) throws PackageManager.NameNotFoundException {
      return this.context.getPackageManager().getApplicationInfo(packageName, flags);
   }

   public CharSequence getApplicationLabel(String packageName) throws PackageManager.NameNotFoundException {
      return this.context.getPackageManager().getApplicationLabel(this.context.getPackageManager().getApplicationInfo(
              packageName,0));
   }

   public PackageInfo getPackageInfo(String packageName, int flags) throws PackageManager.NameNotFoundException {
      return this.context.getPackageManager().getPackageInfo(packageName, flags);
   }


   /**
    * Checks whether the given package belongs to the given uid.
    *
    * @param uid     the uid of a package. This can be {@link android.os.Binder#getCallingUid()}
    * @param packageName the package name that should match with the given uid.
    * @return true if the package belongs to the uid, false otherwise
    */
   public final boolean checkPackage(int uid, String packageName) {
      // AppOpsManager.checkPackage throws SecurityException on a mismatch, and that exception is
      // turned into false here.
      if (PlatformVersion.isAtLeastKitKat()) {
         try {
            AppOpsManager aom = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
            // A missing AppOps service is raised as a NullPointerException, which is not caught
            // below, so it reaches the caller.
            if (null == aom) {
               throw new NullPointerException("context.getSystemService(Context.APP_OPS_SERVICE) is null");
            }
            aom.checkPackage(uid, packageName);
            return true;
         } catch (SecurityException sex) {
            return false;
         }
      } else {
         // getPackagesForUid may return null for an unknown uid, and a shared uid can map to
         // several packages.
         String[] pkgNames = context.getPackageManager().getPackagesForUid(uid);
         // A null package name or an unknown uid yields false.
         if (packageName != null && pkgNames != null) {
            for (int i = 0; i < pkgNames.length; i++) {
               if (packageName.equals(pkgNames[i])) {
                  return true;
               }
            }
         }
         return false;
      }
   }

}
