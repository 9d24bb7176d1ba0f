/*
 * Static wrappers around Android Base64 that return null for null input.
 */
package app.util;

import android.util.Base64;

public abstract class Base64Utils {
  public static String encodeBase64(byte[] bytes) {
    if (bytes == null) {
      return null;
    }
    return Base64.encodeToString(bytes, Base64.DEFAULT);
  }

  public static String encodeBase64UrlSafe(byte[] bytes) {
    if (bytes == null) {
      return null;
    }
    // Uses the URL-safe alphabet with no line breaks, unlike DEFAULT, which wraps its output into
    // lines.
    return Base64.encodeToString(bytes, Base64.URL_SAFE | Base64.NO_WRAP);
  }
}
