/*
 * Loads the miscellaneous data in the background and reports the outcome as a local broadcast with
 * action MISCELLANEOUS. doInBackground takes the Context as its first parameter and keeps it for
 * the broadcast, then asks DataFetcher to load GetMiscellaneousData. onPostExecute passes the
 * result map to broadcastResult.
 */
package app.tordatro.core;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.HashMap;

public class MiscellaneousDataTask extends AsyncTask {

    Context context;

    public MiscellaneousDataTask(){ }

    @Override
    protected HashMap doInBackground(Object... params) {
        context = (Context) params[0];

        HashMap result = new HashMap();

        try {
            DataFetcher.getInstance().load("GetMiscellaneousData", null);
        } catch (DataFetchException e) {
            result.put("errorCode", e.errorType);
            result.put("errorMessage", e.getLocalizedMessage());
        }

        return result;
    }

    protected void broadcastResult(HashMap result) {
        Intent intent = new Intent("MISCELLANEOUS");
        // success is true only when the map is empty, that is, when no DataFetchException added
        // errorCode and errorMessage.
        intent.putExtra("success", result.isEmpty());
        intent.putExtra("requestType", "MISCELLANEOUS");
        intent.putExtra("result", result);

        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    @Override
    protected void onPostExecute(Object result) {
        broadcastResult((HashMap) result);
    }
}
