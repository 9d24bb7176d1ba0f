package app.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import de.dorsatro.tordatro.models.Message;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

/**
 * Wraps the "message" table. open() must be called first, because db stays null until then.
 */
public class MessageStore {

    private SQLiteDatabase db;
    private final Context context;

    /**
     * Creates an instance of MessageStore.
     *
     * @param context A context of a activity in order to handle database operations.
     */
    public MessageStore(Context context) {
        this.context = context;
    }

    /**
    * Builds a message from the current row of the cursor. A date that cannot be parsed leaves the current time.
    */
    private synchronized Message cursorToMessage(Cursor c) {
        String timeString = c.getString(c.getColumnIndex("dateAndTime"));
        // The same pattern as insertMessage writes, seconds included.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // If parsing fails, or the stored string is null, the message gets the current time
        // instead of its own.
        Calendar timeAndDate = Calendar.getInstance();
        try {
            timeAndDate.setTime(formatter.parse(timeString));
        } catch (ParseException e) {
            e.printStackTrace();
        }
        Message result = new Message();
        result.messageId = c.getString(c.getColumnIndex("messageId"));
        result.folder = c.getString(c.getColumnIndex("folder"));
        result.unread = c.getInt(c.getColumnIndex("unread")) > 0;
        result.personFromId = c.getString(c.getColumnIndex("personFromId"));
        result.personFrom = c.getString(c.getColumnIndex("personFrom"));
        result.personToId = c.getString(c.getColumnIndex("personToId"));
        result.personTo = c.getString(c.getColumnIndex("personTo"));
        result.dateAndTime = timeAndDate;
        result.subject = c.getString(c.getColumnIndex("subject"));
        result.body = c.getString(c.getColumnIndex("body"));
        return result;
    }

    /**
     * Closes the database.
     */

    public synchronized void close() {
        DatabaseManager.getInstance(context).close();
    }

    /**
     * Function that deletes all messages locally.
     */

    public synchronized void deleteAll() {
        db.delete("message",null,null);
    }

    /**
     * Function that deletes a single message locally.
     */

    public synchronized void deleteMessage(String messageId) {
        String whereClause = "messageId" + " = ?";
        db.delete("message",whereClause,new String[]{String.valueOf(messageId)});
    }

    /**
    * Function that gets a message from the local database with a given id.
    */

    public synchronized Message getMessage(String messageId) {
        // "==" is SQLite's equality operator, the same as "=".
        Cursor c = db.query("message", null, "messageId == ?", new String[]{messageId}, null, null, null);
        Message result = null;
        if (c.getCount() > 0) {
            c.moveToFirst();
            result = cursorToMessage(c);
        }
        c.close();
        return result;
    }


    /**
     * Function that gets all messages of a folder from our local database.
     * You can also add a searchText, which searches for subject and body of all messages.
     * Depending on a resource flag, messages from the system are left out.
     */
    public synchronized ArrayList getMessages(String folder, String searchText) {
        String extracondition = "";
        // When the resource flag is set, messages sent by "System" are hidden; countUnread applies
        // the same rule so the counts match the list.
        if (context.getResources().getBoolean(2131034123))
            extracondition = " AND personFrom != 'System'";
        Cursor c;
        if (searchText == null) {
            c = db.query("message", null, "folder = ?" + extracondition, new String[]{folder}, null, null, "dateAndTime DESC, subject, messageId");
        } else {

            // Subject and body are both matched as substrings, and "%" or "_" in searchText act as
            // wildcards.
            c = db.query("message", null, "folder = ?" + " AND " +
                    "(body LIKE ?" + " OR subject LIKE ?)" + extracondition, new String[]{folder, "%" + searchText + "%", "%" + searchText + "%"}, null, null, "dateAndTime DESC, subject, messageId");
        }
            ArrayList<Message> results = new ArrayList<Message>();
            c.moveToFirst();
            while (!c.isAfterLast()) {
                Message e = cursorToMessage(c);
                results.add(e);
                c.moveToNext();
            }
            c.close();
            return results;

    }

    /**
    * Function that counts all unread messages locally
    */

    public synchronized int countUnread() {
        String noSys = context.getResources().getBoolean(2131034123) ? " AND personFrom != 'System'" : "";
        // Only unread messages in the "inbox" folder are counted; COUNT(*) always returns one row,
        // so reading column 0 is valid even with no messages.
        Cursor c = db.rawQuery("SELECT COUNT(*) FROM message WHERE folder = 'inbox' AND unread = 1" +
                noSys, null);
        c.moveToFirst();
        int result = c.getInt(0);
        c.close();
        return result;
    }

    /**
     * Function that inserts a message to the local database
     */

    public synchronized void insertMessage(Message message) {
        ContentValues values = new ContentValues();
        values.put("messageId", message.messageId);
        values.put("folder", message.folder);
        values.put("unread", message.unread ? 1 : 0);
        values.put("personFrom", message.personFrom);
        values.put("personTo", message.personTo);
        values.put("personFromId", message.personFromId);
        values.put("personToId", message.personToId);
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // A null dateAndTime throws here before the insert try block, so the caller sees the
        // exception.
        values.put("dateAndTime", formatter.format(message.dateAndTime.getTime()));
        values.put("subject", message.subject);
        values.put("body", message.body);
        try {
            db.insert("message", null, values);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Function to open the database
     */
    public synchronized void open() {
        db = DatabaseManager.getInstance(context).open();
    }

    /**
    * Function that sets a single integer field of a message.
    */
    public synchronized void updateMessageField(String messageId, String field, int data) {
        // The field name is concatenated into the SQL as is, so it must be a real column of the
        // message table; only the id is bound as a parameter.
        String sql = "UPDATE message SET " + field + " = " + String.valueOf(data) + " WHERE messageId = ?";
        db.execSQL(sql, new Object[]{String.valueOf(messageId)});
    }
}
