package provider;

import android.content.Context;

import com.google.android.gms.security.ProviderInstaller;

/**
 * Brings the security provider up to date through Play services, so that TLS connections use a
 * current provider. Throws when Play services is missing or must be updated.
 */
public abstract class ProviderInstallerHelper {
    public static void install(Context context) throws Exception {
        ProviderInstaller.installIfNeeded(context);
    }
}
