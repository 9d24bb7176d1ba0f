/*
 * Stores and reads the subject and description entries attached to an event, keyed by eventId in
 * the eventInfo table. open() must run first to take the shared SQLiteDatabase from
 * DatabaseManager, and close() hands it back. No column of eventInfo is UNIQUE, so insert only
 * adds rows. Replacing an event's entries therefore takes deleteByEventId followed by fresh
 * inserts, or the old rows stay next to the new ones.
 */
package app.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import de.dorsatro.tordatro.models.EventInfo;

import java.util.ArrayList;

public class EventInfoDao
{
    private SQLiteDatabase database;
    private final Context context;

    public EventInfoDao(Context context)
    {
        this.context = context;
    }

    /**
     * Closes the connection to the database
     */
    public synchronized void close()
    {
        DatabaseManager mgr = DatabaseManager.getInstance(context);
        mgr.close();
    }

    public synchronized void deleteByEventId(String strEventId)
    {
        database.delete("eventInfo", "eventId = ?", new String[]{strEventId});
    }

    /**
     * Returns the entries of one event sorted by subject, or an empty list when none match.
     */
    public synchronized ArrayList getByEventId(String acstrEventId)
    {
        Cursor cursor = null;
        // an unbound parameter is NULL, so a null id matches no rows
        cursor = database.query("eventInfo",
                                null,
                                "eventId = ?",
                                acstrEventId != null ? new String[]{acstrEventId} : null,
                                null, null,
                                "subject");

        ArrayList infos = new ArrayList();

        cursor.moveToFirst();
        while (!cursor.isAfterLast())
        {
            EventInfo info = readEventInfo(cursor);

            infos.add(info);

            cursor.moveToNext();
        }

        cursor.close();

        return infos;
    }

    /**
     * Maps strSubject and strDescription onto the subject and description columns, which
     * readEventInfo reads back under the same names.
     */
    public synchronized void insert(EventInfo eventInfo)
    {
        ContentValues values = new ContentValues();
        values.put("eventId", eventInfo.eventId);
        values.put("subject", eventInfo.strSubject);
        values.put("description", eventInfo.strDescription);

        try
        {
            database.insert("eventInfo", null, values);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Opens the connection to the database
     */
    public synchronized void open()
    {
        DatabaseManager mgr = DatabaseManager.getInstance(context);
        database = mgr.open();
    }

    private synchronized EventInfo readEventInfo(Cursor cursor)
    {
        EventInfo info = new EventInfo();
        info.eventId = cursor.getString(cursor.getColumnIndex("eventId"));
        info.strSubject = cursor.getString(cursor.getColumnIndex("subject"));
        info.strDescription = cursor.getString(cursor.getColumnIndex("description"));
        return info;
    }
}
