/*
 * Wraps the "exam" table of the shared SQLite database, turning rows into Exam objects and back.
 * open() must run first, because it fetches the database from DatabaseManager into the db field
 * that every query, insert and delete uses. close() hands the release back to that manager. Reads
 * go through cursorToExam, which rebuilds both timestamps from the "yyyy-MM-dd HH:mm:ss" text that
 * insertExam writes; an empty string stands for no timestamp. All public methods are synchronized
 * on the instance.
 */
package app.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import de.dorsatro.tordatro.models.Exam;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

public class ExamStore {
    /**
     * Null until open() is called, and every data method dereferences it.
     */
    private SQLiteDatabase db;
    private final Context context;

    /**
    * Creates an instance of ExamStore.
    * @param context A context of a activity in order to handle database operations.
    */
    public ExamStore(Context context) {
        // The context is kept only to reach DatabaseManager in open() and close().
        this.context = context;
    }

    /**
    * Builds an exam from the current row of the cursor.
    */
    private synchronized Exam cursorToExam(Cursor cursor) {
        Exam exam = new Exam();
        exam.examId = cursor.getString(cursor.getColumnIndex("examId"));
        exam.semesterId = cursor.getString(cursor.getColumnIndex("semesterId"));
        exam.statusSystem = cursor.getInt(cursor.getColumnIndex("statusSystem"));
        exam.context = cursor.getString(cursor.getColumnIndex("context"));
        exam.contextType = cursor.getString(cursor.getColumnIndex("contextType"));
        exam.grade = cursor.getFloat(cursor.getColumnIndex("grade"));
        exam.gradeDescription = cursor.getString(cursor.getColumnIndex("gradeDescription"));
        exam.instructor = cursor.getString(cursor.getColumnIndex("instructor"));
        exam.name = cursor.getString(cursor.getColumnIndex("name"));
        exam.semesterName = cursor.getString(cursor.getColumnIndex("semesterName"));
        exam.status = cursor.getString(cursor.getColumnIndex("status"));
        exam.subject = cursor.getString(cursor.getColumnIndex("subject"));
        exam.attempt = cursor.getInt(cursor.getColumnIndex("attempt"));
        exam.participants = cursor.getInt(cursor.getColumnIndex("participants"));
        // A parse error here is printed and date is set to null, so the rest of the row still
        // loads.
        try {
            String timeString = cursor.getString(cursor.getColumnIndex("date"));
            if (timeString != null && timeString.length() > 0) {
                exam.date = Calendar.getInstance();
                // A new formatter is made for each row instead of sharing one, since
                // SimpleDateFormat is not thread-safe.
                SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                exam.date.setTime(formatter.parse(timeString));
            } else {
                exam.dueDate = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
            exam.date = null;
        }
        try {
            String timeString = cursor.getString(cursor.getColumnIndex("dueDate"));
            // This follows the same round trip as date: insertExam stores "" for a null dueDate,
            // so an empty value maps back to null here.
            if (timeString != null && timeString.length() > 0) {
                exam.dueDate = Calendar.getInstance();
                SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                exam.dueDate.setTime(formatter.parse(timeString));
            } else {
                exam.dueDate = null;
            }
        } catch(Exception e) {
            e.printStackTrace();
            exam.dueDate = null;
        }
        return exam;
    }
    /**
    * Closes the database.
    */
    public synchronized void close() {
        DatabaseManager.getInstance(context).close();
    }
    /**
    * Used to delete all objects from the database.
    */
    public synchronized void deleteAll() {
        db.delete("exam",null,null);
    }
    /**
    * Gets the exams, filtered by semester name or, if no semester is given, by context.
    * @param semester The semester name to filter by, or null
    * @param contextQuery Text the context has to contain, or null
    * @return the matching exams
    */
    public synchronized ArrayList getExams(String semester,String contextQuery) {
        Cursor c;
        // The filters exclude each other. A non-null semester wins and contextQuery is then
        // ignored; with neither, every exam is returned. All three sort by newest semesterId
        // first, then context, name and examId.
        if (semester != null)
            c = db.query("exam",null,"semesterName = ?",new String[] {semester},null,null,"semesterId DESC, context, name, examId");
        else if (contextQuery != null)
            c = db.query("exam",null,"context LIKE ?",new String[] {"%"+contextQuery+"%"},null,null,"semesterId DESC, context, name, examId");
        else
            c = db.query("exam",null,null,null,null,null,"semesterId DESC, context, name, examId");
        ArrayList<Exam> results = new ArrayList<Exam>();
        // On an empty cursor moveToFirst leaves it after the last row, so the loop is skipped and
        // an empty list is returned.
        c.moveToFirst();
        while (!c.isAfterLast()) {
            Exam exam = cursorToExam(c);
            results.add(exam);
            c.moveToNext();
        }
        c.close();
        return results;
    }
    /**
    * Gets a single exam.
    * @param examId The examId that will be used
    * @return the exam, or null if there is none with this id
    */
    public synchronized Exam getExam(String examId) {
        Exam exam = null;
        // String.valueOf turns a null examId into the text "null" before binding. If several rows
        // share the id, only the first one is read.
        Cursor c = db.query(true,"exam",null,"examId = ?",new String[] {String.valueOf(examId)},null,null,null,null);
        if (c.getCount() > 0) {
            c.moveToFirst();
            exam = cursorToExam(c);
        }
        c.close();
        return exam;
    }
    /**
    * Gets the distinct semester names, newest semester first.
    * @return results
    */
    public synchronized ArrayList getSemesterNames() {
        ArrayList<String> results = new ArrayList<String>();
        // DISTINCT applies to the semesterId and semesterName pair, so one name stored under two
        // ids appears twice. The order follows semesterId, not the name.
        Cursor c = db.query(true,"exam",new String[] {"semesterId","semesterName"},null,null,null,null,"semesterId DESC",null);
        c.moveToFirst();
        while (!c.isAfterLast()) {
            results.add(c.getString(c.getColumnIndex("semesterName")));
            c.moveToNext();
        }
        c.close();
        return results;
    }
    /**
    * Inserts an exam into the database.
    * @param exam The exam
    */
    public synchronized void insertExam(Exam exam) {
        ContentValues values = new ContentValues();
        values.put("examId", exam.examId);
        values.put("context", exam.context);
        values.put("contextType", exam.contextType);
        // A null date is written as an empty string rather than SQL NULL, and cursorToExam reads
        // that back as no date.
        if (exam.date != null) {
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            values.put("date", formatter.format(exam.date.getTime()));
        } else {
            values.put("date", "");
        }
        if (exam.dueDate != null) {
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            values.put("dueDate", formatter.format(exam.dueDate.getTime()));
        } else {
            values.put("dueDate", "");
        }
        values.put("grade",exam.grade);
        values.put("gradeDescription", exam.gradeDescription);
        values.put("instructor", exam.instructor);
        values.put("name", exam.name);
        values.put("semesterId",exam.semesterId);
        values.put("semesterName",exam.semesterName);
        values.put("status",exam.status);
        values.put("statusSystem",exam.statusSystem);
        values.put("subject",exam.subject);
        values.put("attempt",exam.attempt);
        values.put("participants",exam.participants);
        // A failed insert is only printed, so the caller gets no signal that the row is missing.
        try {
            db.insert("exam",null,values);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
    * Function to open the database
    */
    public synchronized void open() {
        // This must be called before any other data method. Each call replaces the db reference
        // with whatever the manager returns.
        db = DatabaseManager.getInstance(context).open();
    }
}
