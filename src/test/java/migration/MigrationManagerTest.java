/*
 * Checks that MigrationManager.runMigrations acts on the stored migratedToVersionCode: at the
 * current version it leaves data alone, and from version 80 it rewrites actorType, clears
 * sessionid and stores the version again.
 */
package migration;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MigrationManagerTest {

    @Test
    public void migrationsRunOncePerVersion() {
        Application app = RuntimeEnvironment.getApplication();
        SharedPreferences prefs = app.getSharedPreferences("tordaTro", 0);
        // the application's start has migrated to this version already
        assertEquals(1L, prefs.getLong("migratedToVersionCode", 0));

        // At the current version the long actor type stays as it is, because no migration runs.
        prefs.edit().putString("actorType", "student").commit();
        new MigrationManager(app).runMigrations();
        assertEquals("student", prefs.getString("actorType", ""));

        // Setting the stored version back to 80 makes the migrations run: "student" becomes "STD",
        // the session id is cleared and the stored version returns to 1.
        prefs.edit().putLong("migratedToVersionCode", 80).putString("sessionid", "1").commit();
        new MigrationManager(app).runMigrations();
        assertEquals("STD", prefs.getString("actorType", ""));
        assertEquals("", prefs.getString("sessionid", ""));
        assertEquals(1L, prefs.getLong("migratedToVersionCode", 0));
    }
}
