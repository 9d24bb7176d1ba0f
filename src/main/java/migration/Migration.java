/*
 * Base for one upgrade step; the version tells MigrationManager when the step applies.
 */
package migration;

import android.content.Context;

public abstract class Migration {
    protected Context context;
    long version;

    public Migration(Context context, long version) {
        this.version = version;
        this.context = context;
    }

    public abstract void migrate();
}
