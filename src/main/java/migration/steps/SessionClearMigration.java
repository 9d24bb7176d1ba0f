/*
 * Deletes the stored session id, user name and password from the preferences and keeps every other
 * key. Removing absent keys changes nothing, so a repeat run is harmless; apply writes
 * asynchronously.
 */
package migration.steps;

import android.content.Context;
import android.content.SharedPreferences;

import migration.Migration;

public class SessionClearMigration extends Migration {
    public SessionClearMigration(Context context, long version) {
        super(context, version);
    }

    @Override
    public void migrate() {
        SharedPreferences prefs =
                this.context.getSharedPreferences("tordaTro", Context.MODE_PRIVATE);
        prefs.edit()
                .remove("sessionid")
                .remove("username")
                .remove("password")
                .apply();
    }
}
