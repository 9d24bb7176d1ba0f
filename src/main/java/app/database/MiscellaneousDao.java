/*
 * Reads and writes rows of the miscellaneous SQLite table, mapping each row to and from a
 * Miscellaneous object. A caller first calls open() to fetch the database handle from
 * DatabaseManager, then uses deleteAll, getAll or insert, which all work through that handle, and
 * finally calls close(). Every method is synchronized on the DAO instance, so calls made through
 * one instance do not interleave.
 */
package app.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import de.dorsatro.tordatro.models.Miscellaneous;

import java.util.ArrayList;

public class MiscellaneousDao {
    /**
     * Null until open() runs; deleteAll, getAll and insert dereference it, so calling them before
     * open() throws a NullPointerException.
     */
    private SQLiteDatabase database;
    private final Context context;

    public MiscellaneousDao(Context context) {
        this.context = context;
    }

    /**
     * Close the {@link DatabaseManager}.
     */
    public synchronized void close() {
        DatabaseManager.getInstance(context).close();
    }

    /**
     * Deletes all miscellaneous items in the {@link DatabaseManager}.
     */
    public synchronized void deleteAll() {
        // A null where clause and null arguments make SQLite remove every row of the table.
        database.delete("miscellaneous", null, null);
    }

    /**
     * Get all miscellaneous items sorted by section order, entry order, entry name and unique ID.
     *
     * @return Miscellaneous items.
     */
    public synchronized ArrayList getAll() {
        // Distinct query over all columns, ordered by section, then entry order, with entryName
        // and uniqueID breaking ties so rows with equal orders still come back in a fixed order.
        Cursor cursor = database.query(true, "miscellaneous", null, null, null, null,
                null, "sectionOrder, entryOrder, entryName, uniqueID", null);

        ArrayList miscellaneousSections = new ArrayList();
        // On an empty table moveToFirst leaves the cursor after the last row, so the loop body
        // never runs and an empty list is returned.
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            Miscellaneous misc = new Miscellaneous();
            misc.name = cursor.getString(cursor.getColumnIndex("name"));
            // The sectionOrder column maps to the model's order field, while entryOrder keeps its
            // own name.
            misc.order = cursor.getInt(cursor.getColumnIndex("sectionOrder"));
            misc.uniqueID = cursor.getString(cursor.getColumnIndex("uniqueID"));
            misc.entryName = cursor.getString(cursor.getColumnIndex("entryName"));
            misc.entryOrder = cursor.getInt(cursor.getColumnIndex("entryOrder"));
            misc.entryText = cursor.getString(cursor.getColumnIndex("entryText"));

            miscellaneousSections.add(misc);
            cursor.moveToNext();
        }

        // CLEANUP
        cursor.close();

        return miscellaneousSections;
    }

    public synchronized void insert(Miscellaneous misc) {
        ContentValues cv = new ContentValues();
        cv.put("name", misc.name);
        cv.put("sectionOrder", misc.order);
        cv.put("uniqueID", misc.uniqueID);
        cv.put("entryName", misc.entryName);
        cv.put("entryOrder", misc.entryOrder);
        cv.put("entryText", misc.entryText);
        try {
            // Only thrown exceptions are caught, and they are printed, not rethrown; the row id
            // returned by insert is not checked.
            database.insert("miscellaneous", null, cv);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Open the database.
     *
     */
    public synchronized void open() {
        database = DatabaseManager.getInstance(context).open();
    }
}
