package migration.steps;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import app.session.ResourceChecks;
import migration.Migration;

public class IdentityServerMigration extends Migration {
    public IdentityServerMigration(Context context, long version) {
        super(context, version);
    }

    @Override
    public void migrate() {
        // Runs only when an identity server is used, and the flag below makes it run at most once
        // even though its version is Long.MAX_VALUE.
        if (!ResourceChecks.usesIdentityServer()) {
            Log.i("IdentityServerMigration", "Skip migration. User does not used IdentityServer");
            return;
        }
        // clear() wipes the whole preferences file, including migratedToVersionCode, and the flag
        // is set in the same edit so it survives.
        SharedPreferences prefs = this.context.getSharedPreferences("tordaTro", Context.MODE_PRIVATE);
        if (prefs.getBoolean("isMigrationToIdSrvExecuted", false)) {
            Log.i("IdentityServerMigration", "Skip migration. Migration to IdSrv was already performed in a previous version.");
            return;
        }
        // clear all and set flag
        prefs.edit().clear().putBoolean("isMigrationToIdSrvExecuted", true).apply();
    }
}
