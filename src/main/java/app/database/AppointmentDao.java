/*
 * Reads and writes rows of the appointment table, turning each row into an Appointment and back.
 * open() must run before any query, because it fetches the shared SQLiteDatabase from
 * DatabaseManager into the database field, and close() gives that reference back by lowering the
 * manager's open count. Dates are stored as text in the pattern yyyy-MM-dd HH:mm:ss. That
 * fixed-width, most-significant-first layout makes plain string comparison and ordering match time
 * order, which the range filters in getByDay, getByPeriod and countToday rely on. Each list query
 * walks its cursor and builds every row through readAppointment.
 */
package app.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import de.dorsatro.tordatro.models.Appointment;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

public class AppointmentDao
{
    /**
     * Null until open() runs, and every query and write dereferences it, so calling any of them
     * first throws a NullPointerException.
     */
    private SQLiteDatabase database;
    private final Context context;

    public AppointmentDao(Context context)
    {
        this.context = context;
    }

    /**
     * Closes the connection to the database
     */
    public synchronized void close()
    {
        // The database field is not cleared here, and the connection behind it is closed only once
        // the manager's count reaches zero.
        DatabaseManager mgr = DatabaseManager.getInstance(context);
        mgr.close();
    }

    public synchronized void deleteAll()
    {
        database.delete("appointment", null, null);
    }

    /**
     * Returns a raw ArrayList of Appointment objects ordered by start, end, name, then id. A null
     * searchText applies no filter and returns every appointment.
     */
    public synchronized ArrayList searchByName(String searchText)
    {
        Cursor cursor = null;

        String strWhereClause = null;
        String[] astrWhereArguments = null;
        if (searchText != null)
        {
            strWhereClause = "name LIKE ?";

            astrWhereArguments = new String[1];
            // Wrapping in % makes this a substring match, so "math" also matches "Applied
            // Mathematics". SQLite's LIKE ignores ASCII case by default, and any % or _ inside
            // searchText also acts as a wildcard.
            astrWhereArguments[0] = "%" + searchText + "%";
        }

        cursor = database.query("appointment",
                                null,
                                strWhereClause,
                                astrWhereArguments,
                                null, null,
                                "fromDate, toDate, name, appointmentId");

        ArrayList appointments = new ArrayList();

        // On an empty cursor moveToFirst leaves it after the last row, so isAfterLast is true at
        // once and the loop returns an empty list.
        cursor.moveToFirst();
        while (!cursor.isAfterLast())
        {
            Appointment app = readAppointment(cursor);

            appointments.add(app);

            cursor.moveToNext();
        }

        cursor.close();

        return appointments;
    }

    /**
     * Builds one Appointment per distinct fromDate text and fills only fromDate; every other field
     * keeps what the Appointment constructor gives it. Two appointments starting in the same
     * second therefore yield a single entry.
     */
    public synchronized ArrayList getDistinctFromDates()
    {
        Cursor cursor = null;

        cursor = database.query(true, "appointment",
                                new String[]{"fromDate"},
                                null,
                                null,
                                null, null,
                                "fromDate, toDate, name, appointmentId", null
        );

        ArrayList appointments = new ArrayList();

        cursor.moveToFirst();
        while (!cursor.isAfterLast())
        {
            Appointment app = new Appointment();

            try
            {
                // Parses with the same pattern insert writes, so any value stored by insert parses
                // back to the same second.
                app.fromDate.setTime(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(cursor.getString(cursor.getColumnIndex(
                        "fromDate"))));
            }
            catch (ParseException e)
            {
                e.printStackTrace();

                // fall back to a fixed date if the stored value can't be parsed
                app.fromDate.set(0, 0, 0);
            }

            appointments.add(app);

            cursor.moveToNext();
        }

        cursor.close();

        return appointments;
    }

    /**
     * Returns null when no row matches. appointmentId is UNIQUE in the schema, so at most one row
     * can match, and only that first row is read.
     */
    public synchronized Appointment getByAppointmentId(String strAppointmentId)
    {
        Appointment app = null;
        Cursor cursor = null;

        cursor = database.query("appointment", null, "appointmentId == ?", new String[]{strAppointmentId}, null, null, null);

        if (cursor.getCount() > 0)
        {
            cursor.moveToFirst();

            app = readAppointment(cursor);
        }

        cursor.close();

        return app;
    }

    /**
     * A null day yields null rather than an empty list. Only fromDate is tested, so an appointment
     * that started the evening before and runs into this day is not returned.
     */
    public synchronized ArrayList getByDay(Calendar day)
    {
        if (day == null)
        {
            return null;
        }

        Cursor cursor = null;

        String strWhereClause;
        String[] astrWhereArguments;

        // dayEnd takes its date from day and its time from the constants below. Its milliseconds
        // come from the current clock, but the formatter drops them.
        Calendar dayEnd = Calendar.getInstance();
        int ai_yearNew = day.get(Calendar.YEAR);
        int ai_monthOfYearNew = day.get(Calendar.MONTH);
        int ai_dayOfMonthNew = day.get(Calendar.DAY_OF_MONTH);
        dayEnd.set(ai_yearNew, ai_monthOfYearNew, ai_dayOfMonthNew);
        dayEnd.set(Calendar.HOUR_OF_DAY, 23);
        dayEnd.set(Calendar.MINUTE, 59);
        dayEnd.set(Calendar.SECOND, 59);

        strWhereClause = "fromDate >= ? AND fromDate <= ?";

        astrWhereArguments = new String[2];


        // The lower bound keeps day's own time of day. For example, day at 08:00:00 gives the
        // range "D 08:00:00" to "D 23:59:59", so a caller must pass midnight to cover the whole
        // date.
        astrWhereArguments[0] = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(day.getTime());
        astrWhereArguments[1] = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(dayEnd.getTime());

        cursor = database.query("appointment",
                                null,
                                strWhereClause,
                                astrWhereArguments,
                                null, null,
                                "fromDate, toDate, name, appointmentId");

        ArrayList appointments = new ArrayList();

        cursor.moveToFirst();
        while (!cursor.isAfterLast())
        {
            Appointment app = readAppointment(cursor);

            appointments.add(app);

            cursor.moveToNext();
        }

        cursor.close();

        return appointments;
    }

    /**
     * aiPeriod picks the window: 0 is now to 23:59:59 today, 1 is now to 23:59:59 tomorrow, and 2
     * is the single earliest appointment starting now or later. Any other value leaves the clause,
     * arguments and limit null, so every appointment is returned. Filtering is on fromDate, so an
     * appointment already under way is left out.
     */
    public synchronized ArrayList getByPeriod(int aiPeriod)
    {
        ArrayList appointments;

        Cursor cursor = null;

        String strWhereClause = null;
        String[] astrWhereArguments = null;

        String strLimit = null;

        Calendar date = Calendar.getInstance();

        // Starts as today with its time forced to 23:59:59, and cases 0 and 1 reuse it as the
        // upper bound.
        Calendar dayEnd = Calendar.getInstance();
        dayEnd.set(Calendar.HOUR_OF_DAY, 23);
        dayEnd.set(Calendar.MINUTE, 59);
        dayEnd.set(Calendar.SECOND, 59);

        switch (aiPeriod)
        {
            case 0: // today
                dayEnd.set(date.get(Calendar.YEAR), date.get(Calendar.MONTH), date.get(Calendar.DAY_OF_MONTH));

                strWhereClause = "fromDate >= ? AND fromDate <= ?";

                astrWhereArguments = new String[2];

                astrWhereArguments[0] = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(date.getTime());
                astrWhereArguments[1] = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(dayEnd.getTime());

                break;
            case 1: // until the end of tomorrow
                dayEnd.set(date.get(Calendar.YEAR), date.get(Calendar.MONTH), date.get(Calendar.DAY_OF_MONTH));

                // Calendar.add rolls over month and year ends, so the last day of a month moves to
                // the first day of the next.
                dayEnd.add(Calendar.DAY_OF_MONTH, 1);

                strWhereClause = "fromDate >= ? AND fromDate <= ?";

                astrWhereArguments = new String[2];

                astrWhereArguments[0] = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(date.getTime());
                astrWhereArguments[1] = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(dayEnd.getTime());

                break;
            case 2: // next appointment only

                strWhereClause = "fromDate >= ?";

                astrWhereArguments = new String[1];


                astrWhereArguments[0] = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(date.getTime());

                // With fromDate first in the ordering below, a limit of 1 keeps only the earliest
                // upcoming start.
                strLimit = "1";

                break;
        }

        // SQLiteDatabase.query treats a null selection, argument array or limit as absent, which
        // the fall-through path of the switch relies on.
        cursor = database.query("appointment",
                                null,
                                strWhereClause,
                                astrWhereArguments,
                                null, null,
                                "fromDate, toDate, name, appointmentId",
                                strLimit);

        appointments = new ArrayList();

        cursor.moveToFirst();
        while (!cursor.isAfterLast())
        {
            Appointment app = readAppointment(cursor);

            appointments.add(app);

            cursor.moveToNext();
        }

        cursor.close();

        return appointments;
    }

    /**
     * Counts appointments whose toDate falls between now and 23:59:59 today. Finished ones are
     * excluded, while ones still running or yet to start today are included. Because it filters on
     * the end time rather than the start, the count can differ from the size of getByPeriod(0).
     */
    public synchronized int countToday()
    {
        Calendar date = Calendar.getInstance();

        Calendar dayEnd = Calendar.getInstance();
        dayEnd.set(Calendar.HOUR_OF_DAY, 23);
        dayEnd.set(Calendar.MINUTE, 59);
        dayEnd.set(Calendar.SECOND, 59);

        int count = 0;

        // Both bounds are formatted in the stored pattern and inlined as quoted text, so the
        // comparison uses the same text ordering as the parameterised queries.
        String strRawQuery = "SELECT COUNT(*) FROM appointment" +
                             " WHERE toDate >= '" + (new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")).format(date.getTime()) + "'" +
                             " AND toDate <= '" + (new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")).format(dayEnd.getTime()) + "'";

        Cursor cursor = database.rawQuery(strRawQuery, null);

        // COUNT(*) always yields exactly one row, so no emptiness check is needed, and zero
        // matches read back as 0.
        cursor.moveToFirst();

        count = cursor.getInt(0);

        cursor.close();

        return count;
    }

    /**
     * Stores each field under its column, with booleans as 1 or 0 and both dates as text. A
     * repeated appointmentId breaks the UNIQUE constraint, and SQLiteDatabase.insert reports that
     * by returning -1 rather than throwing. That result is ignored, so the duplicate row is simply
     * not stored.
     */
    public synchronized void insert(Appointment appointment)
    {
        ContentValues values = new ContentValues();
        values.put("appointmentId", appointment.appointment_id);
        values.put("fromDate", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(appointment.fromDate.getTime()));
        values.put("toDate", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(appointment.toDate.getTime()));
        values.put("instructor", appointment.instructor);
        values.put("materialPresent", appointment.materialPresent ? 1 : 0);
        values.put("name", appointment.name);
        values.put("nameShort", appointment.nameShort);
        values.put("room", appointment.room);
        values.put("typeName", appointment.typeName);

        try
        {
            database.insert("appointment", null, values);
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
     * Expects the cursor on a row holding every appointment column, which the null projections
     * used here supply; getColumnIndex returns -1 for a missing column. A date that fails to parse
     * takes the fallback below instead of aborting the whole list.
     */
    private synchronized Appointment readAppointment(Cursor cursor)
    {
        Appointment appointment = new Appointment();
        appointment.appointment_id = cursor.getString(cursor.getColumnIndex("appointmentId"));

        try
        {
            appointment.fromDate.setTime(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(cursor.getString(cursor.getColumnIndex(
                    "fromDate"))));
        }
        catch (ParseException e)
        {
            e.printStackTrace();

            // fall back to a fixed date if the stored value can't be parsed
            appointment.fromDate.set(0, 0, 0);
        }
        try
        {
            appointment.toDate.setTime(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(cursor.getString(cursor.getColumnIndex(
                    "toDate"))));
        }
        catch (ParseException e)
        {
            e.printStackTrace();

            // fall back to a fixed date if the stored value can't be parsed
            appointment.toDate.set(0, 0, 0);
        }

        appointment.instructor = cursor.getString(cursor.getColumnIndex("instructor"));
        appointment.materialPresent = cursor.getInt(cursor.getColumnIndex("materialPresent")) > 0;
        appointment.name = cursor.getString(cursor.getColumnIndex("name"));
        appointment.nameShort = cursor.getString(cursor.getColumnIndex("nameShort"));
        appointment.room = cursor.getString(cursor.getColumnIndex("room"));
        appointment.typeName = cursor.getString(cursor.getColumnIndex("typeName"));

        return appointment;
    }
}
