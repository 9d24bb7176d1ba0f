/*
 * Maps rows of the newsFeed table to NewsFeed objects and back, with readFeed as the row-to-object
 * converter that every lookup uses. Booleans are stored as 0/1 integers and lastUpdate as text in
 * the pattern yyyy-MM-dd HH:mm:ss, which readFeed parses and insert, insertNew and update format.
 * open() must run before any query or write, since they all use the handle it stores, and close()
 * hands closing to DatabaseManager. Feeds are found by numeric id in getById and deleteById, but
 * by link in getByLink and update.
 */
package app.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import de.dorsatro.tordatro.models.NewsFeed;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

public class NewsFeedDao {
    /**
     * Null until open() stores the handle; every query and write here uses it.
     */
    private SQLiteDatabase database;

    private final Context context;

    public NewsFeedDao(Context context) {
        this.context = context;
    }

    /**
     * Converts the cursor's current row, so the caller must have positioned the cursor first. If
     * lastUpdate is null or not in the stored pattern, parse throws and the calendar falls back to
     * Calendar.set(0, 0, 0), so the row still loads instead of failing the whole read.
     */
    private synchronized NewsFeed readFeed(Cursor cursor) {
        NewsFeed feed = new NewsFeed();
        feed.id = cursor.getInt(cursor.getColumnIndex("id"));
        feed.link = cursor.getString(cursor.getColumnIndex("link"));
        feed.title = cursor.getString(cursor.getColumnIndex("title"));
        // Any nonzero integer reads as true, matching the 1 or 0 that insert and update write.
        feed.displayFeed = cursor.getInt(cursor.getColumnIndex("displayFeed")) != 0;
        feed.officialFeed = cursor.getInt(cursor.getColumnIndex("officialFeed")) != 0;
        try {
            feed.lastUpdate.setTime(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(
                            cursor.getString(
                                    cursor.getColumnIndex("lastUpdate"))));
        } catch (Exception e) {
            e.printStackTrace();
            feed.lastUpdate.set(0, 0, 0);
        }

        return feed;
    }

    /**
     * Close the {@link DatabaseManager}.
     */
    public synchronized void close() {
        DatabaseManager.getInstance(context).close();
    }

    public synchronized int countUnofficial() {
        // COUNT(*) always yields exactly one row, so moveToFirst and getInt(0) are valid even when
        // no unofficial feeds exist, giving 0.
        Cursor cursor = this.database.rawQuery("SELECT COUNT(*) FROM newsFeed WHERE officialFeed = 0", null);

        cursor.moveToFirst();
        int count = cursor.getInt(0);

        cursor.close();

        return count;
    }

    /**
     * Delete a news feed by its ID in the {@link DatabaseManager}.
     *
     */
    public synchronized void deleteById(int id) {
        this.database.delete(
                "newsFeed",
                "id = " + id,
                null
        );
    }

    /**
     * Get a news feed from the {@link DatabaseManager} by its ID.
     *
     * @return News feed's details.
     */
    public synchronized NewsFeed getById(int id) {
        Cursor cursor = this.database.query(true, "newsFeed", null,
                "id = " + String.valueOf(id), null, null, null, null,
                null);
        NewsFeed feed = null;
        // Returns null when no row has this id; if several matched, only the first would be
        // converted.
        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            feed = readFeed(cursor);
        }

        // CLEANUP
        cursor.close();

        return feed;
    }

    /**
     * Get a news feed from the {@link DatabaseManager} by its link.
     *
     * @return News feed's details.
     */
    public synchronized NewsFeed getByLink(String link) {
        // The link is bound as a parameter, so its characters are matched literally; null comes
        // back when no feed has this link, and only the first match is converted.
        Cursor cursor = this.database.query(true, "newsFeed", null,
                "link = ?", new String[]{link}, null, null, null, null);

        NewsFeed feed = null;
        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            feed = this.readFeed(cursor);
        }

        // CLEANUP
        cursor.close();

        return feed;
    }

    /**
     * Get all news feeds from the {@link DatabaseManager}, official ones first, then sorted by title.
     *
     * @return News feeds' details.
     */
    public synchronized ArrayList getAll() {
        // officialFeed DESC puts rows holding 1 before rows holding 0, so official feeds lead and
        // each group is sorted by title.
        Cursor cursor = this.database.query(true, "newsFeed", null, null, null,
                null, null, "officialFeed DESC, title ASC", null);

        ArrayList feeds = new ArrayList<>();
        // On an empty table the cursor starts after the last row, so an empty list is returned.
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            feeds.add(this.readFeed(cursor));
            cursor.moveToNext();
        }

        // CLEANUP
        cursor.close();

        return feeds;
    }

    /**
     * Get all displayed news feeds from the {@link DatabaseManager}.
     *
     * @return Displayed news feeds' details.
     */
    public synchronized ArrayList getDisplayed() {
        // No order is requested, so SQLite returns the displayed feeds in no guaranteed order;
        // getOfficial behaves the same for official feeds.
        Cursor cursor = this.database.query(true, "newsFeed", null,
                "displayFeed = 1", null, null, null, null, null);

        ArrayList feeds = new ArrayList<>();
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            feeds.add(this.readFeed(cursor));
            cursor.moveToNext();
        }

        // CLEANUP
        cursor.close();

        return feeds;
    }

    /**
     * Get all official news feeds from the {@link DatabaseManager}.
     *
     * @return Official news feeds' details.
     */
    public synchronized ArrayList getOfficial() {
        Cursor cursor = this.database.query(true, "newsFeed", null,
                "officialFeed = 1", null, null, null, null, null);

        ArrayList feeds = new ArrayList<>();
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            feeds.add(this.readFeed(cursor));
            cursor.moveToNext();
        }

        // CLEANUP
        cursor.close();

        return feeds;
    }

    public synchronized void insert(NewsFeed feed) {
        ContentValues cv = new ContentValues();
        // Booleans are written as 1 or 0 so readFeed's nonzero test restores them.
        cv.put("displayFeed", (feed.displayFeed)? 1 : 0);
        // This pattern must stay identical to the one in readFeed; if they differ, every later
        // read hits the parse-failure fallback date.
        cv.put("lastUpdate",
                (new SimpleDateFormat("yyyy-MM-dd HH:mm:ss"))
                        .format(feed.lastUpdate.getTime()));
        cv.put("link", feed.link);
        cv.put("officialFeed", (feed.officialFeed)? 1 : 0);
        cv.put("title", feed.title);
        try {
            this.database.insert("newsFeed", null, cv);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Creates a row for a link that has not been fetched yet: it is displayed, has an empty title,
     * and its lastUpdate is a fixed timestamp rather than the current time.
     */
    public synchronized void insertNew(String link, boolean officialFeed) {
        ContentValues cv = new ContentValues();
        cv.put("displayFeed", 1);
        cv.put("link", link);
        // Unlike insert, the boolean goes in directly; Android binds a Boolean as 1 or 0, so
        // readFeed reads it the same way.
        cv.put("officialFeed", officialFeed);
        cv.put("title", "");
        Calendar cal = Calendar.getInstance();
        // A fixed epoch-millisecond value, formatted below in the same pattern as every other
        // date, so readFeed can parse it back.
        cal.setTimeInMillis(978307200000L);
        cv.put("lastUpdate",
                (new SimpleDateFormat("yyyy-MM-dd HH:mm:ss"))
                        .format(cal.getTimeInMillis()));
        try {
            this.database.insert("newsFeed", null, cv);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Open the database.
     */
    public synchronized void open() {
        this.database = DatabaseManager.getInstance(this.context).open();
    }

    /**
     * Matches by link, not id, so the feed object needs a correct link but not its id; every row
     * with that link gets all five columns overwritten, and nothing changes if no row has it.
     */
    public synchronized void update(NewsFeed feed) {
        ContentValues cv = new ContentValues();
        cv.put("displayFeed", (feed.displayFeed)? 1 : 0);
        cv.put("lastUpdate",
                (new SimpleDateFormat("yyyy-MM-dd HH:mm:ss"))
                        .format(feed.lastUpdate.getTime()));
        cv.put("link", feed.link);
        cv.put("officialFeed", (feed.officialFeed)? 1 : 0);
        cv.put("title", feed.title);
        this.database.update("newsFeed", cv,
                "link = ?", new String[]{feed.link});
    }
}
