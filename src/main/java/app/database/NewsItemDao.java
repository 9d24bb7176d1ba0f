/*
 * Stores news items in the newsItem table, each tied to a feed through newsFeedId, and converts
 * rows with readItem. getByFilter and countUnread join with newsFeed, so a feed's official and
 * display flags decide which items are returned or counted. The read flag is kept as 0/1 and date
 * as yyyy-MM-dd HH:mm:ss text, and open() must precede every other call except close(), since they
 * all use the handle it stores.
 */
package app.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import de.dorsatro.tordatro.models.NewsItem;

import java.text.SimpleDateFormat;
import java.util.ArrayList;

public class NewsItemDao {
    private SQLiteDatabase database;

    private final Context context;

    public NewsItemDao(Context context) {
        this.context = context;
    }

    /**
     * Converts the cursor's current row; the caller positions the cursor. An unparsable or null
     * date falls back to Calendar.set(0, 0, 0) so the item still loads.
     */
    private synchronized NewsItem readItem(Cursor cursor) {
        NewsItem item = new NewsItem();
        item.id = cursor.getInt(cursor.getColumnIndex("id"));
        item.title = cursor.getString(cursor.getColumnIndex("title"));
        item.link = cursor.getString(cursor.getColumnIndex("link"));
        item.content = cursor.getString(cursor.getColumnIndex("content"));
        item.strippedContent = cursor.getString(cursor.getColumnIndex("strippedContent"));
        // Any nonzero value reads as true, matching the 1 or 0 written by insert and update.
        item.read = cursor.getInt(cursor.getColumnIndex("read")) != 0;
        item.newsFeedId = cursor.getInt(cursor.getColumnIndex("newsFeedId"));
        try {
            item.date.setTime(
                    new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(cursor.getString(
                            cursor.getColumnIndex("date"
                            ))));
        } catch (Exception e) {
            e.printStackTrace();
            item.date.set(0, 0, 0);
        }

        return item;
    }

    /**
     * Close the {@link DatabaseManager}.
     */
    public synchronized void close() {
        DatabaseManager.getInstance(this.context).close();
    }

    /**
     * Delete a news item by its ID in the {@link DatabaseManager}.
     *
     */
    public synchronized void deleteById(int id) {
        this.database.delete(
                "newsItem",
                "id = " + id,
                null
        );
    }

    /**
     * Delete a news feed's news from the {@link DatabaseManager}
     *      by the news feed's ID.
     */
    public synchronized void deleteByFeedId(int newsFeedId) {
        // Removes every item of one feed in a single statement; the feed's own row in newsFeed is
        // left as it is.
        this.database.delete(
                "newsItem",
                "newsFeedId = " + newsFeedId,
                null
        );
    }

    /**
     * Get news items whose news feed matches the given flags from the {@link DatabaseManager},
     * newest first.
     *
     * @param officialOnly Whether the news items' feed is an official one.
     * @param displayedOnly Whether the news items' feed is currently displayed.
     * @return News items.
     */
    public synchronized ArrayList getByFilter(boolean officialOnly, boolean displayedOnly) {
        // Both flags must match exactly: officialOnly false selects items of non-official feeds
        // only, not of all feeds. For example, (true, true) returns items of feeds that are both
        // official and displayed. Newest items come first, with title and link breaking ties.
        Cursor cursor = this.database.rawQuery("SELECT newsItem.*, newsFeed.title AS 'newsFeedTitle' FROM newsItem"
                + " JOIN newsFeed ON newsFeedId = newsFeed.id WHERE officialFeed = ? AND displayFeed = ?"
                + " ORDER BY date DESC, title, link",
                new String[]{"" + ((officialOnly) ? 1 : 0), "" + ((displayedOnly) ? 1 : 0)});

        ArrayList newsItems = new ArrayList<>();
        if (cursor != null) {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                newsItems.add(this.readItem(cursor));
                cursor.moveToNext();
            }
            cursor.close();
        }

        return newsItems;
    }

    /**
     * Get a news feed's news from the {@link DatabaseManager} by the news feed's ID.
     *
     * @return News items.
     */
    public synchronized ArrayList getByFeedId(int newsFeedId) {
        // No order is requested, so unlike getByFilter the items come back in no guaranteed order.
        Cursor cursor = this.database.query(true, "newsItem", null,
                "newsFeedId = " + newsFeedId, null, null, null, null,
                null);

        ArrayList newsItems = new ArrayList<>();
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            newsItems.add(this.readItem(cursor));
            cursor.moveToNext();
        }

        // CLEANUP
        cursor.close();

        return newsItems;
    }

    public synchronized int countUnread() {
        // Counts unread items of displayed feeds only; the inner join drops items whose newsFeedId
        // matches no feed. The single result row exists even when the count is 0.
        Cursor cursor = this.database.rawQuery("SELECT COUNT(read) FROM newsItem JOIN newsFeed ON newsFeedId = newsFeed.id"
                + " WHERE newsFeed.displayFeed = 1 AND read = 0",
                new String[]{});

        cursor.moveToFirst();
        int count = cursor.getInt(0);

        cursor.close();

        return count;
    }

    /**
     * No id is put, so the object's id is neither stored nor filled in by this call.
     */
    public synchronized void insert(NewsItem item) {
        ContentValues cv = new ContentValues();
        cv.put("title", item.title);
        cv.put("link", item.link);
        cv.put("content", item.content);
        cv.put("strippedContent", item.strippedContent);
        cv.put("read", (item.read)? 1 : 0);
        // The pattern must stay identical to the one readItem parses, or later reads fall back to
        // the failure date.
        cv.put("date",
                (new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")).format(item.date.getTime()));
        cv.put("newsFeedId", item.newsFeedId);
        try {
            this.database.insert("newsItem", null, cv);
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
     * Matches by the item's id, so the object must carry the id read from the database; all seven
     * columns are rewritten, including newsFeedId, which can move an item to another feed.
     */
    public synchronized void update(NewsItem item) {
        ContentValues cv = new ContentValues();
        cv.put("title", item.title);
        cv.put("link", item.link);
        cv.put("content", item.content);
        cv.put("strippedContent", item.strippedContent);
        cv.put("read", (item.read)? 1 : 0);
        cv.put("date",
                (new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")).format(item.date.getTime()));
        cv.put("newsFeedId", item.newsFeedId);
        this.database.update("newsItem", cv,
                "id = " + item.id,
                null);
    }
}
