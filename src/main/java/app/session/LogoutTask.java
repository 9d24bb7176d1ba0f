package app.session;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;

import app.tordatro.core.RequestManager;
import app.database.MaterialStore;
import de.dorsatro.tordatro.R;
import de.dorsatro.tordatro.models.Material;
import de.dorsatro.tordatro.widget.TordaTroWidgetProvider;
import migration.MigrationManager;

import java.io.File;
import java.util.List;

/**
 * Clears application data in the background and notifies the caller when done.
 */
public class LogoutTask extends AsyncTask<Void, Void, Void> {

    private final Context context;
    private final LogoutListener listener;

    /**
     * The listener may be null; onPostExecute then only refreshes the widgets.
     */
    public LogoutTask(Context context, LogoutListener listener) {
        this.context = context;
        this.listener = listener;
    }

    /**
     * Removes every entry in the parent of the cache directory except "lib". Entries whose
     * deletion fails are left in place.
     */
    private void clearDataDirectory() {
        // Deletes everything in the app's data directory (the parent of the cache directory).
        File cacheDir = context.getCacheDir();
        // The cache directory's parent is taken as the data directory, so this follows wherever
        // the platform puts the cache.
        File dataDir = new File(cacheDir.getParent());

        if (!dataDir.exists()) {
            return;
        }

        String[] children = dataDir.list();
        if (children == null) {
            return;
        }

        for (String child : children) {
            // The `lib` directory is kept.
            if (child.equals("lib")) {
                continue;
            }

            // Each child is deleted on its own, so a failure in one child does not stop the
            // others.
            deleteRecursively(new File(dataDir, child));
        }
    }

    /**
     * Delete the given file, or the given directory with all its contents.
     * @return Boolean result of the calls to delete().
     */
    private static boolean deleteRecursively(File subdir) {
        // A null file counts as deleted.
        if (subdir == null) {
            return true;
        }

        if (subdir.isDirectory()) {
            String[] children = subdir.list();
            if (children != null) {
                for (String child : children) {
                    // Deletion stops at the first failing child, so later siblings and this
                    // directory are kept.
                    if (!deleteRecursively(new File(subdir, child))) {
                        return false;
                    }
                }
            }
        }

        // Directories are deleted only after their contents, because File.delete() refuses a
        // non-empty directory.
        return subdir.delete();
    }

    // Only directories are removed; plain files inside them are left in place.
    private static void purgeDirectory(File dir) {
        if (dir == null) {
            return;
        }

        if (dir.isDirectory()) {
            String[]children=dir.list();
            if (children != null) {
                for (String child : children) {
                    purgeDirectory(new File(dir, child));
                }
            }
            // Its result is ignored, so a directory that still holds plain files stays.
            dir.delete();
        }
    }

    @Override
    protected Void doInBackground(Void... params) {
        Intent backgroundUpdateIntent = new Intent(context, BackgroundUpdateReceiver.class);
        // From Android S on, a PendingIntent must declare its mutability, so a flag is required
        // there.
        int pendingIntentFlags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
            ? PendingIntent.FLAG_MUTABLE
            : 0;
        // Cancelling only matches an alarm whose PendingIntent has the same intent target and
        // request code 0.
        PendingIntent pending = PendingIntent.getBroadcast(context, 0, backgroundUpdateIntent, pendingIntentFlags);

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(pending);

        RequestManager.getInstance().reset();

        // The "tordaTro" preferences are emptied before the data directory is wiped.
        context.getSharedPreferences("tordaTro", 0).edit().clear().apply();

        MaterialStore materialStore = new MaterialStore(context.getApplicationContext());
        materialStore.open();
        // Paths are read before close() releases the database, because they are needed afterwards to
        // delete the files.
        List<Material> filesWithPath = materialStore.getFilesWithPath();
        materialStore.close();
        for (Material material : filesWithPath) {
            File file = new File(material.pathAndFilename);
            file.delete();
        }
        clearDataDirectory();
        File baseDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        File folder = new File(baseDir,context.getString(R.string.notSet));
        purgeDirectory(folder);


        // Migrations run last, against the emptied storage.
        new MigrationManager(context).runMigrations();

        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        if (listener != null) {
            listener.onComplete();
        }
        TordaTroWidgetProvider.refreshWidgets();
    }
}
