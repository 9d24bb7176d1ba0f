/*
 * Refreshes news feeds in the background and reports the outcome as a local broadcast with action
 * NEWS. doInBackground expects a Boolean reload flag and a Context, in that order. When the flag
 * is set, it first reloads the feed list. It then reads the displayed feeds from NewsFeedDao and
 * loads each feed's data through DataFetcher. onPostExecute broadcasts the result map.
 */
package app.tordatro.core;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.database.NewsFeedDao;

import de.dorsatro.tordatro.models.NewsFeed;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;

public class NewsFeedTask extends AsyncTask {

    Context context;

    public NewsFeedTask(){  }

    @Override
    protected HashMap doInBackground(Object... params) {
        boolean doReload = (boolean) params[0];
        context = (Context) params[1];

        NewsFeedDao newsFeedDao = new NewsFeedDao(context);

        HashMap result = new HashMap();

        try {
            if (doReload) {
                DataFetcher.getInstance().load("GetNewsFeedListData", null);
            }

            // The DAO is opened only to read the list and is closed before the per-feed loads.
            newsFeedDao.open();
            ArrayList<NewsFeed> newsFeedList = newsFeedDao.getDisplayed();
            newsFeedDao.close();

            // A DataFetchException ends the loop through the catch below, so feeds after the
            // failing one are not loaded.
            for (NewsFeed newsFeed : newsFeedList) {
                LinkedHashMap data = new LinkedHashMap();
                data.put("NewsFeed", newsFeed);

                DataFetcher.getInstance().load("GetNewsFeedData", data);
            }

        } catch (DataFetchException e) {
            result.put("errorCode", e.errorType);
            result.put("errorMessage", e.getLocalizedMessage());
        }

        return result;
    }

    protected void broadcastResult(HashMap result) {
        Intent intent = new Intent("NEWS");
        // success is true only when no DataFetchException was caught.
        intent.putExtra("success", result.isEmpty());
        intent.putExtra("requestType", "NEWS");
        intent.putExtra("result", result);

        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    @Override
    protected void onPostExecute(Object result) {
        broadcastResult((HashMap) result);
    }
}
