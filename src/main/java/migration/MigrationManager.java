/*
 * Runs upgrade steps when the installed version code differs from the one recorded in preferences,
 * then records the new code. Each step whose version is at or above the recorded value runs, in
 * list order.
 */
package migration;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import java.util.ArrayList;

import migration.steps.ActorTypeMigration;
import migration.steps.IdentityServerMigration;
import migration.steps.SessionClearMigration;

public class MigrationManager {
    Context context;
    ArrayList<Migration> migrations;
    SharedPreferences prefs;

    public MigrationManager(Context context) {
        this.context = context;
        // Same preferences file the steps read and write.
        prefs = this.context.getSharedPreferences("tordaTro", Context.MODE_PRIVATE);
        migrations = new ArrayList<>();

        migrations.add(new ActorTypeMigration(context, 81L));
        migrations.add(new SessionClearMigration(context, 99L));
        // Long.MAX_VALUE makes this step qualify on every run past the equality check; the step
        // guards itself with its own flag.
        migrations.add(new IdentityServerMigration(context, Long.MAX_VALUE));
    }

    private long getStoredVersion() {
        long storedVersion = 0;
        try {
            storedVersion = prefs.getLong("migratedToVersionCode", 0);
        } catch (ClassCastException ex) {
            // older versions stored the value as an int
            storedVersion = prefs.getInt("migratedToVersionCode", 0);
        }
        return storedVersion;
    }

    private long getCurrentVersionCode() {
        long currentVersion = 0;
        try {
            String packageName = context.getPackageName();
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(packageName, 0);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                // From Android P the long code is read; earlier releases expose only the int
                // versionCode. A failed lookup leaves 0.
                currentVersion = pInfo.getLongVersionCode();
            } else {
                currentVersion = pInfo.versionCode;
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return currentVersion;
    }

    private void storeVersion(long version){
        prefs.edit().putLong("migratedToVersionCode", version).apply();
    }

    public void runMigrations() {
        long storedVersion = getStoredVersion();
        long currentVersion = getCurrentVersionCode();
        if(storedVersion == currentVersion){
            Log.i("MigrationManager", "Migrations are up-to-date. No migrations left.");
            return;
        }


        for (Migration migration : migrations) {
            // E.g. stored 90, current 120: ActorType (81) is skipped, SessionClear (99) and
            // IdentityServer run; a stored 0 runs all three.
            if (storedVersion <= migration.version) {
                migration.migrate();
                Log.i("MigrationManager", "Executing migration for version: " + migration.version);
            }
        }

        // Written only after the loop, so a step that throws leaves the old value and the steps
        // rerun next time.
        storeVersion(currentVersion);
    }
}
