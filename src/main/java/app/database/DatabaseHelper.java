/*
 * Defines the local SQLite schema. On a fresh install SQLiteOpenHelper calls onCreate, which
 * builds thirteen tables, each with an autoincrement integer id. When an older schema version is
 * found, onUpgrade removes the last-update preference keys, drops the same thirteen tables and
 * calls onCreate again, so an upgrade keeps no data. DatabaseManager creates the helper it opens
 * the database through. Columns declared UNIQUE, such as appointmentId, courseDataId and
 * materialId, decide which duplicate inserts the DAOs have rejected.
 */
package app.database;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import app.session.DiagnosticLog;

import java.util.Map;

/**
 * Creates and upgrades the app's SQLite database
 */
class DatabaseHelper extends SQLiteOpenHelper
{
    /**
     * Creates version 6 of "tordaTroDB.db". Any older version is wiped and rebuilt in onUpgrade.
     */
    private final Context context;

    /**
     * @param context context used to open the database and read the preferences
     */
    public DatabaseHelper(Context context)
    {
        // onCreate runs only for a database file that does not exist yet. Any change to the tables
        // below therefore needs this version raised, which sends existing installs through
        // onUpgrade and wipes their data.
        super(context, "tordaTroDB.db", null, 6);
        // Used only by onUpgrade, which needs it to reach the shared preferences.
        this.context = context;
    }

    /**
     * Called by SQLiteOpenHelper when the database file is first created, and each table is built
     * as a string and run with execSQL. boolean and datetime are not native SQLite types and get
     * NUMERIC affinity. The DAOs store booleans as 1 or 0 and dates as formatted text, which stays
     * text because it does not read as a number.
     */
    @Override
    public void onCreate(SQLiteDatabase db)
    {
        // Messages Table
        StringBuilder messageTable = new StringBuilder();
        messageTable.append("Create table ");
        messageTable.append("message");
        messageTable.append(" ( ");

        messageTable.append("id integer primary key autoincrement, ");

        messageTable.append("messageId text, ");
        messageTable.append("folder text, ");
        messageTable.append("unread boolean, ");
        messageTable.append("personFromId text, ");
        messageTable.append("personFrom text, ");
        messageTable.append("personToId text, ");
        messageTable.append("personTo text, ");
        messageTable.append("dateAndTime datetime, ");
        messageTable.append("subject text, ");
        messageTable.append("body text);");

        db.execSQL(messageTable.toString());

        // Appointments Table
        StringBuilder appointmentTable = new StringBuilder();
        appointmentTable.append("Create table ");
        appointmentTable.append("appointment");
        appointmentTable.append(" ( ");

        appointmentTable.append("id integer primary key autoincrement, ");

        // UNIQUE makes a second insert with the same appointmentId fail, so reloading appointments
        // without deleteAll first leaves the existing rows as they were.
        appointmentTable.append("appointmentId text UNIQUE, ");

        appointmentTable.append("fromDate datetime, ");
        appointmentTable.append("toDate datetime, ");
        appointmentTable.append("instructor text, ");
        appointmentTable.append("materialPresent boolean, ");
        appointmentTable.append("name text, ");
        appointmentTable.append("nameShort text, ");
        appointmentTable.append("room text, ");
        appointmentTable.append("typeName text);");

        db.execSQL(appointmentTable.toString());

        // Exams Table
        StringBuilder examTable = new StringBuilder();
        examTable.append("Create table ");
        examTable.append("exam");
        examTable.append(" ( ");

        examTable.append("id integer primary key autoincrement, ");

        examTable.append("examId text UNIQUE, ");

        examTable.append("context text, ");
        examTable.append("contextType text, ");
        examTable.append("date datetime, ");
        examTable.append("dueDate datetime, ");
        examTable.append("grade float, ");
        examTable.append("gradeDescription text, ");
        examTable.append("instructor text, ");
        examTable.append("name text, ");
        examTable.append("semesterId text, ");
        examTable.append("semesterName text, ");
        examTable.append("status text, ");
        examTable.append("statusSystem int, ");
        examTable.append("subject text, ");
        examTable.append("attempt int, ");
        examTable.append("participants int);");

        db.execSQL(examTable.toString());

        // Events Table
        StringBuilder eventTable = new StringBuilder();
        eventTable.append("Create table ");
        eventTable.append("event");
        eventTable.append(" ( ");

        eventTable.append("id integer primary key autoincrement, ");

        // eventId may repeat across rows while courseDataId is unique. EventDao looks single rows
        // up by courseDataId, and eventInfo rows refer to eventId.
        eventTable.append("eventId text, ");
        eventTable.append("courseDataId text UNIQUE, ");

        eventTable.append("semesterId text, ");
        eventTable.append("semesterName text, ");
        eventTable.append("acceptedStatus int, ");
        eventTable.append("category text, ");
        eventTable.append("creditPoints float, ");
        eventTable.append("facultyName text, ");
        eventTable.append("hoursPerWeek int, ");
        eventTable.append("infoPresent int, ");
        eventTable.append("instructor text, ");
        eventTable.append("language text, ");
        eventTable.append("listener int, ");
        eventTable.append("materialPresent int, ");
        eventTable.append("maxStudents int, ");
        eventTable.append("moduleName text, ");
        eventTable.append("moduleNumber text, ");
        eventTable.append("name text, ");
        eventTable.append("number text, ");
        eventTable.append("smallGroups int, ");
        eventTable.append("smallGroupsMasterName text, ");
        eventTable.append("type text);");

        db.execSQL(eventTable.toString());

        // Event Info Table
        StringBuilder eventInfoTable = new StringBuilder();
        eventInfoTable.append("Create table ");
        eventInfoTable.append("eventInfo");
        eventInfoTable.append(" ( ");

        eventInfoTable.append("id integer primary key autoincrement, ");

        // No column here is UNIQUE, so several info rows may share an eventId, and a repeated
        // insert just adds another row.
        eventInfoTable.append("eventId text, ");
        eventInfoTable.append("subject text, ");
        eventInfoTable.append("description text);");

        db.execSQL(eventInfoTable.toString());

        // Material Table
        StringBuilder materialTable = new StringBuilder();
        materialTable.append("Create table ");
        materialTable.append("material");
        materialTable.append(" ( ");

        materialTable.append("id integer primary key autoincrement, ");

        materialTable.append("materialId text UNIQUE, ");

        materialTable.append("referenceObjectID text, ");
        materialTable.append("referenceObjectType text, ");
        materialTable.append("filename text, ");
        materialTable.append("pathAndFilename text, ");
        materialTable.append("category text, ");
        materialTable.append("subject text, ");
        materialTable.append("link text, ");
        materialTable.append("description text);");

        db.execSQL(materialTable.toString());

        // NewsFeed Table
        StringBuilder newsFeedTable = new StringBuilder();
        newsFeedTable.append("Create table ");
        newsFeedTable.append("newsFeed");
        newsFeedTable.append(" ( ");

        newsFeedTable.append("id integer primary key autoincrement, ");

        // Each feed link can be stored only once, and a second insert with the same link fails.
        newsFeedTable.append("link text UNIQUE,");
        newsFeedTable.append("title text,");
        newsFeedTable.append("lastUpdate datetime,");
        newsFeedTable.append("displayFeed int,");
        newsFeedTable.append("officialFeed int);");

        db.execSQL(newsFeedTable.toString());

        // NewsItem Table
        StringBuilder newsItemTable = new StringBuilder();
        newsItemTable.append("Create table ");
        newsItemTable.append("newsItem");
        newsItemTable.append(" ( ");

        newsItemTable.append("id integer primary key autoincrement, ");

        // newsItem has no UNIQUE column, so the same item can be stored more than once.
        newsItemTable.append("title text,");
        newsItemTable.append("link text,");
        newsItemTable.append("content text,");
        newsItemTable.append("strippedContent text,");
        newsItemTable.append("read int,");
        newsItemTable.append("date datetime,");
        newsItemTable.append("newsFeedId int);");

        db.execSQL(newsItemTable.toString());

        // canteenId here and in dish, and additivesGroupId in dish, are plain int columns with no
        // foreign-key constraint. Nothing stops a dish from naming a canteen that is not stored.
        StringBuilder canteenTable = new StringBuilder();
        canteenTable.append("CREATE TABLE ");
        canteenTable.append("canteen");
        canteenTable.append(" ( ");

        canteenTable.append("id integer primary key autoincrement, ");

        canteenTable.append("city text, ");
        canteenTable.append("latitude double, ");
        canteenTable.append("longitude double, ");
        canteenTable.append("name text, ");
        canteenTable.append("canteenId int, ");
        canteenTable.append("photo text, ");
        canteenTable.append("street text, ");
        canteenTable.append("website text, ");
        canteenTable.append("zipcode text, ");
        canteenTable.append("businessHours text, ");
        canteenTable.append("menuURL text );");

        db.execSQL(canteenTable.toString());

        StringBuilder dishTable = new StringBuilder();
        dishTable.append("CREATE TABLE ");
        dishTable.append("dish");
        dishTable.append(" ( ");

        dishTable.append("id integer primary key autoincrement, ");

        dishTable.append("dishId int, ");
        dishTable.append("canteenId int, ");
        dishTable.append("category text, ");
        dishTable.append("day datetime, ");
        dishTable.append("name text, ");
        dishTable.append("photo text, ");
        dishTable.append("priceGuest text, ");
        dishTable.append("priceOfficial text, ");
        dishTable.append("priceStudent text, ");
        dishTable.append("additivesGroupId int, ");
        dishTable.append("additiveIds text );");

        db.execSQL(dishTable.toString());

        StringBuilder additiveTable = new StringBuilder();
        additiveTable.append("CREATE TABLE ");
        additiveTable.append("additive");
        additiveTable.append(" ( ");

        additiveTable.append("id integer primary key autoincrement, ");

        additiveTable.append("additiveId text, ");
        additiveTable.append("groupId int, ");
        additiveTable.append("icon text, ");
        additiveTable.append("name text );");

        db.execSQL(additiveTable.toString());

        StringBuilder favoriteDishTable = new StringBuilder();
        favoriteDishTable.append("CREATE TABLE ");
        favoriteDishTable.append("favoriteDish");
        favoriteDishTable.append(" ( ");

        favoriteDishTable.append("id integer primary key autoincrement, ");

        favoriteDishTable.append("name text );");

        db.execSQL(favoriteDishTable.toString());

        // sectionOrder and entryOrder are plain int columns, and no column in this table is
        // unique.
        StringBuilder miscTable = new StringBuilder();
        miscTable.append("CREATE TABLE ");
        miscTable.append("miscellaneous");
        miscTable.append(" ( ");

        miscTable.append("id integer primary key autoincrement, ");

        miscTable.append("uniqueID int, ");
        miscTable.append("name text, ");
        miscTable.append("sectionOrder int, ");
        miscTable.append("entryName text, ");
        miscTable.append("entryOrder int, ");
        miscTable.append("entryText text );");

        db.execSQL(miscTable.toString());
    }

    /**
     * SQLiteOpenHelper calls this inside its own transaction when the stored version is below 6,
     * before it hands the database out. oldVersion is only logged, so every upgrade takes the same
     * drop-and-recreate route whatever version it starts from.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
        DiagnosticLog.infoWithDetail(
                "DataBaseVersion",
                "Upgrading database from version " + oldVersion + " to " + newVersion
                + " which will destroy all old data.");

        /*******************************************************************************************
         *
         * SHARED PREFERENCES
         *
         ******************************************************************************************/

        /* Get a reference to the Shared Preferences */
        SharedPreferences sett = context.getSharedPreferences("tordaTro", 0);
        // Mode 0 is MODE_PRIVATE. All removals are collected on one editor so that a single apply
        // commits them together; apply updates the in-memory values at once and writes to disk in
        // the background.
        SharedPreferences.Editor editor = sett.edit();
        Map<String, ?> allEntries = sett.getAll();
        // Matching is by substring, so a key containing _Last_Update anywhere is removed, whether
        // it ends with it or has more text after it.
        for (Map.Entry<String, ?> entry : allEntries.entrySet())
        {
            /*Look for the preferences that hold the Last Update times and delete them */
            if (entry.getKey().contains("_Last_Update"))
            {
                editor.remove(entry.getKey());
            }
        }

        /* Save all the changes - make them effective */
        editor.apply();

        /*******************************************************************************************
         *
         * SQLITE TABLES
         *
         ******************************************************************************************/
        db.execSQL("DROP TABLE IF EXISTS message");
        // IF EXISTS lets each drop succeed even if that table is absent. This list must name every
        // table onCreate makes, because a table left here would make its CREATE TABLE fail on an
        // existing table.
        db.execSQL("DROP TABLE IF EXISTS appointment");
        db.execSQL("DROP TABLE IF EXISTS exam");
        db.execSQL("DROP TABLE IF EXISTS event");
        db.execSQL("DROP TABLE IF EXISTS eventInfo");
        db.execSQL("DROP TABLE IF EXISTS material");
        db.execSQL("DROP TABLE IF EXISTS newsFeed");
        db.execSQL("DROP TABLE IF EXISTS newsItem");
        db.execSQL("DROP TABLE IF EXISTS canteen");
        db.execSQL("DROP TABLE IF EXISTS dish");
        db.execSQL("DROP TABLE IF EXISTS additive");
        db.execSQL("DROP TABLE IF EXISTS favoriteDish");
        db.execSQL("DROP TABLE IF EXISTS miscellaneous");

        /* Create all the tables again */
        onCreate(db);
    }
}
