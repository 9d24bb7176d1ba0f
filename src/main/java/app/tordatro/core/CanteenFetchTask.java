/*
 * Loads the canteen data in the background and reports the outcome as a local broadcast with
 * action CANTEENS. doInBackground takes the Context as its first parameter and keeps it for the
 * later broadcast, then asks DataFetcher to load GetCanteenData. onPostExecute hands the result
 * map to broadcastResult.
 */
package app.tordatro.core;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.HashMap;

public class CanteenFetchTask extends AsyncTask {

    Context context;

    public CanteenFetchTask(){ }

    @Override
    protected HashMap doInBackground(Object... params) {
        context = (Context) params[0];

        HashMap result = new HashMap();

        try {
            DataFetcher.getInstance().load("GetCanteenData", null);
        } catch (DataFetchException e) {
            result.put("errorCode", e.errorType);
            result.put("errorMessage", e.getLocalizedMessage());
        }

        return result;
    }

    protected void broadcastResult(HashMap result) {
        Intent intent = new Intent("CANTEENS");
        // An empty map means no DataFetchException was caught, so success is true; otherwise the
        // map holds errorCode and errorMessage.
        intent.putExtra("success", result.isEmpty());
        intent.putExtra("requestType", "CANTEENS");
        intent.putExtra("result", result);

        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    @Override
    protected void onPostExecute(Object result) {
        broadcastResult((HashMap) result);
    }
}
