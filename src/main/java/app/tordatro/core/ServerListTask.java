/*
 * Downloads the server list JSON from the URL in the tordatro_serverlist_url resource in the
 * background and sends it as a local broadcast with action SERVERLIST. doInBackground turns each
 * element of the list array into a map with name, url and apikey keys. onPostExecute passes the
 * list to broadcastResult.
 */
package app.tordatro.core;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import de.dorsatro.tordatro.R;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class ServerListTask extends AsyncTask {

    Context context;

    public ServerListTask() { }

    @Override
    protected ArrayList doInBackground(Object... params) {
        context = (Context) params[0];

        ArrayList serverList = new ArrayList();

        try {
            String jsonString = DataFetcher
                    .downloadText( context.getString(R.string.tordatro_serverlist_url) );

            JSONObject json = new JSONObject(jsonString);
            JSONArray array = json.getJSONArray("list");

            for (int i = 0; i < array.length(); i++) {
                JSONObject obj = array.getJSONObject(i);

                String name = obj.getString("name");
                String url = obj.getString("url");
                // getString throws when a key is missing, which ends the loop at that element.
                String apiKey = obj.getString("apikey");

                HashMap entry = new HashMap();

                entry.put("name", name);
                entry.put("url", url);
                entry.put("apikey", apiKey);

                serverList.add(entry);
            }

        } catch (Exception e) {
            // Any download or parse failure is only printed. Entries parsed before it stay, so the
            // broadcast may carry a partial or empty list with no error flag.
            e.printStackTrace();
        }

        return serverList;
    }

    protected void broadcastResult(ArrayList result) {
        Intent intent = new Intent("SERVERLIST");
        intent.putExtra("result", result);

        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    @Override
    protected void onPostExecute(Object result) {
        broadcastResult((ArrayList) result);
    }
}
