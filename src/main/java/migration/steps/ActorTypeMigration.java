/*
 * Rewrites the stored actorType from long words to short codes: student becomes STD and instructor
 * becomes DOZ.
 */
package migration.steps;

import android.content.Context;
import android.content.SharedPreferences;

import migration.Migration;

public class ActorTypeMigration extends Migration {
    public ActorTypeMigration(Context context, long version) {
        super(context, version);
    }

    @Override
    public void migrate() {
        SharedPreferences prefs = context.getSharedPreferences("tordaTro", Context.MODE_PRIVATE);
        String actorTypePref =
                prefs.getString("actorType", "");
        // A missing key reads as empty and matches neither branch, and codes already converted are
        // left alone, so rerunning writes nothing.
        if (actorTypePref.equals("student")) {
            prefs.edit().putString("actorType", "STD").apply();
        } else if (actorTypePref.equals("instructor")) {
            prefs.edit().putString("actorType", "DOZ").apply();
        }
    }
}
