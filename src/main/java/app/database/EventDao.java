/*
 * Reads and writes rows of the event table, turning them into Event objects and back, and lists
 * the semester names found there. As with the other DAOs, open() must run first to fetch the
 * shared SQLiteDatabase from DatabaseManager, and close() releases it. search reads actorType from
 * the tordaTro preferences on every call, so a change there applies to the next search without
 * building a new DAO.
 */
package app.database;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import de.dorsatro.tordatro.models.Event;

import java.util.ArrayList;

public class EventDao
{
    private SQLiteDatabase database;
    private final Context context;
    /**
     * The same tordaTro preferences store that DatabaseHelper clears last-update keys from on
     * upgrade.
     */
    private final SharedPreferences preferences;

    public EventDao(Context context)
    {
        this.context = context;

        preferences = context.getSharedPreferences(
                "tordaTro", Context.MODE_PRIVATE);
    }

    /**
     * Closes the connection to the database
     */
    public synchronized void close()
    {
        DatabaseManager mgr = DatabaseManager.getInstance(context);
        mgr.close();
    }

    public synchronized void deleteAll()
    {
        database.delete("event", null, null);
    }

    /**
     * At most one of the two filters applies: a non-null semester name wins and the search text is
     * then ignored, and with both null every event qualifies. Results come newest semester first,
     * by semesterId descending as text, then by smallGroupsMasterName, smallGroups, name and
     * courseDataId.
     */
    public synchronized ArrayList search(String strSemesterName,
            String strSearchText)
    {
        Cursor cursor;
        String strWhereClause;
        String[] astrWhereArguments = null;

        if (strSemesterName != null)
        {
            strWhereClause = "semesterName = ?";

            astrWhereArguments = new String[1];
            astrWhereArguments[0] = strSemesterName;
        }
        else if (strSearchText != null)
        {
            strWhereClause = "name LIKE ?";

            astrWhereArguments = new String[1];
            // This is a substring match as in the appointment search, and any % or _ in the text
            // also acts as a wildcard.
            astrWhereArguments[0] = "%" + strSearchText + "%";
        }
        else
        {
            strWhereClause = null;
        }

        // students only see events they were accepted to
        String strUserType = preferences.getString(
                "actorType", "STD");
        // A missing actorType defaults to STD, so the accepted-only filter applies unless another
        // type is stored. A semester with STD gives "semesterName = ? AND acceptedStatus = 1" with
        // one argument. No filter with STD gives just "acceptedStatus = 1" and a null argument
        // array, which works because that clause has no placeholder.
        if (strUserType.equals("STD"))
        {
            if (strWhereClause != null && strWhereClause.length() != 0)
            {
                strWhereClause =
                        strWhereClause + " AND acceptedStatus = 1";
            }
            else
            {
                strWhereClause = "acceptedStatus = 1";
            }
        }

        cursor = database.query("event",
                                null,
                                strWhereClause,
                                astrWhereArguments,
                                null, null,
                                "semesterId DESC, smallGroupsMasterName, smallGroups, name, courseDataId");

        ArrayList events = new ArrayList();
        cursor.moveToFirst();
        while (!cursor.isAfterLast())
        {
            Event event = readEvent(cursor);
            events.add(event);
            cursor.moveToNext();
        }
        cursor.close();

        return events;
    }

    /**
     * Returns null when nothing matches. courseDataId is UNIQUE in the schema, so at most one row
     * can match, and only that row is read.
     */
    public synchronized Event getByCourseDataId(String strCourseDataId)
    {
        Event event = null;
        Cursor cursor;

        cursor = database.query("event",
                                null,
                                "courseDataId == ?",
                                new String[]{strCourseDataId},
                                null, null, null);

        if (cursor.getCount() > 0)
        {
            cursor.moveToFirst();
            event = readEvent(cursor);
        }
        cursor.close();

        return event;
    }

    /**
     * DISTINCT applies to the pair of semesterId and semesterName, so two ids sharing one name put
     * that name in the list twice. Only names are returned, newest id first, and no acceptedStatus
     * filter applies here, unlike in search.
     */
    public synchronized ArrayList getSemesters()
    {
        ArrayList semesters = new ArrayList();

        Cursor cursor = database.query(true, "event",
                                       new String[]{"semesterId",
                                                    "semesterName"},
                                       null,
                                       null,
                                       null, null,
                                       "semesterId DESC", null
        );

        cursor.moveToFirst();
        while (!cursor.isAfterLast())
        {
            semesters.add(cursor.getString(cursor.getColumnIndex("semesterName")));
            cursor.moveToNext();
        }

        cursor.close();

        return semesters;
    }

    /**
     * Booleans are stored as 1 or 0 so that readEvent can turn them back with > 0. A repeated
     * courseDataId breaks the UNIQUE constraint, and SQLiteDatabase.insert returns -1 for it
     * rather than throwing. The row is then not stored, and the catch never sees it.
     */
    public synchronized void insert(Event event)
    {
        ContentValues values = new ContentValues();
        values.put("eventId", event.eventId);
        values.put("courseDataId", event.courseDataId);
        values.put("semesterId", event.semesterId);
        values.put("semesterName", event.semesterName);
        values.put("acceptedStatus", event.acceptedStatus);
        values.put("category", event.category);
        values.put("creditPoints", event.creditPoints);
        values.put("facultyName", event.facultyName);
        values.put("hoursPerWeek", event.hoursPerWeek);
        values.put("infoPresent", event.infoPresent ? 1 : 0);
        values.put("instructor", event.instructor);
        values.put("language", event.language);
        values.put("listener", event.listener ? 1 : 0);
        values.put("materialPresent", event.materialPresent ? 1 : 0);
        values.put("maxStudents", event.maxStudents);
        values.put("moduleName", event.moduleName);
        values.put("moduleNumber", event.moduleNumber);
        values.put("name", event.name);
        values.put("number", event.number);
        values.put("smallGroups", event.smallGroups);
        values.put("smallGroupsMasterName",
                   event.smallGroupsMasterName);
        values.put("type", event.type);

        try
        {
            database.insert("event", null, values);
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

    /**
     * Expects the cursor on a row from a null-projection query, so every column named here is
     * present. Integer flags read back as true for any positive value.
     */
    private synchronized Event readEvent(Cursor cursor)
    {
        Event event = new Event();
        event.eventId = cursor.getString(cursor.getColumnIndex("eventId"));
        event.courseDataId = cursor.getString(cursor.getColumnIndex("courseDataId"));
        event.semesterId = cursor.getString(cursor.getColumnIndex("semesterId"));
        event.semesterName = cursor.getString(cursor.getColumnIndex("semesterName"));
        event.acceptedStatus = cursor.getInt(cursor.getColumnIndex("acceptedStatus"));
        event.category = cursor.getString(cursor.getColumnIndex("category"));
        event.creditPoints = cursor.getFloat(cursor.getColumnIndex("creditPoints"));
        event.facultyName = cursor.getString(cursor.getColumnIndex("facultyName"));
        event.hoursPerWeek = cursor.getInt(cursor.getColumnIndex("hoursPerWeek"));
        event.infoPresent = cursor.getInt(cursor.getColumnIndex("infoPresent")) > 0;
        event.instructor = cursor.getString(cursor.getColumnIndex("instructor"));
        event.language = cursor.getString(cursor.getColumnIndex("language"));
        event.listener = cursor.getInt(cursor.getColumnIndex("listener")) > 0;
        event.materialPresent = cursor.getInt(cursor.getColumnIndex("materialPresent")) > 0;
        event.maxStudents = cursor.getInt(cursor.getColumnIndex("maxStudents"));
        event.moduleName = cursor.getString(cursor.getColumnIndex("moduleName"));
        event.moduleNumber = cursor.getString(cursor.getColumnIndex("moduleNumber"));
        event.name = cursor.getString(cursor.getColumnIndex("name"));
        event.number = cursor.getString(cursor.getColumnIndex("number"));
        event.smallGroups = cursor.getInt(cursor.getColumnIndex("smallGroups")) > 0;
        event.smallGroupsMasterName =
                cursor.getString(cursor.getColumnIndex("smallGroupsMasterName"));
        event.type = cursor.getString(cursor.getColumnIndex("type"));
        return event;
    }
}
