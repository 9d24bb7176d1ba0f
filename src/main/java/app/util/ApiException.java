package app.util;

import android.os.Build;

/**
 * Platform-version checks: whether the running Android release offers a given API.
 */
public abstract class ApiException {

  /**
   * AppOpsManager.checkPackage exists from KitKat (API 19) on.
   */
  public static boolean isAppOpsSupported() {
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
  }

  /**
   * PackageManager.isInstantApp exists from Oreo (API 26) on.
   */
  public static boolean isInstantAppsSupported() {
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
  }
}
