/*
 * Shares one SQLiteDatabase among all DAOs through a lazily created singleton and a reference
 * count. open() raises the count and fetches the writable database from DatabaseHelper only for
 * the first opener. close() lowers it and closes the database only when it drops back to zero, so
 * each open() must be paired with exactly one close(). The helper is built with the context of the
 * first getInstance call, and later contexts are ignored.
 */
package app.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.util.concurrent.atomic.AtomicInteger;

public class DatabaseManager
{
    private static DatabaseManager instance;
    private static DatabaseHelper helper;

    private SQLiteDatabase database;

    private final AtomicInteger refCount = new AtomicInteger();

    public static synchronized DatabaseManager getInstance(Context context)
    {
        if (DatabaseManager.instance == null)
        {
            DatabaseManager.instance = new DatabaseManager();
            DatabaseManager.helper = new DatabaseHelper(context);
        }

        return DatabaseManager.instance;
    }

    public void beginTransaction()
    {
        database.beginTransaction();
    }

    public synchronized void close()
    {
        if (refCount.decrementAndGet() == 0)
        {
            database.close();
        }
    }

    public synchronized void endTransaction()
    {
        database.endTransaction();
    }

    public synchronized SQLiteDatabase open()
    {
        if (refCount.incrementAndGet() == 1)
        {
            database = helper.getWritableDatabase();
        }

        return database;
    }

    public synchronized void setTransactionSuccessful()
    {
        database.setTransactionSuccessful();
    }
}
