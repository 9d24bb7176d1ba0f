/*
 * Lets the user pick a server or type its URL and API key, then stores both and moves on to login.
 * ServerListTask is started with this activity, and its result comes back as a local "SERVERLIST"
 * broadcast. The receiver fills the spinner with the server names, and selecting an entry copies
 * that entry's URL and key into the fields. The save button writes whatever the fields hold,
 * whether picked or typed.
 */
package de.dorsatro.tordatro.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.appcompat.app.AppCompatActivity;

import de.dorsatro.tordatro.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import app.tordatro.core.ServerListTask;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public class ServerConfigurationActivity extends AppCompatActivity implements AdapterView.OnItemSelectedListener {

    Spinner serverSpinner;
    EditText urlField;
    EditText apiKeyField;
    Button saveButton;
    /**
     * Raw list of HashMaps taken from the broadcast; spinner positions index into it directly.
     */
    ArrayList serverList;

    /**
     * Expects the "result" extra to be a list of maps holding "name", "url" and "apikey" entries.
     */
    private BroadcastReceiver serverListReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            serverList = (ArrayList) intent.getSerializableExtra("result");
            // Names are added in list order, so spinner position n matches serverList entry n in
            // onItemSelected.
            List<String> spinnerArray =  new ArrayList();
            for (Object server:serverList) {
                HashMap serverEntry = (HashMap) server;
                spinnerArray.add((String) serverEntry.get("name"));
            }

            ArrayAdapter < String > spinnerArrayAdapter = new ArrayAdapter < String > (
                    context,
                    android.R.layout.simple_spinner_item,
                    spinnerArray
            );
            spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            serverSpinner.setAdapter(spinnerArrayAdapter);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_serverconfiguration);
        saveButton = this.findViewById(R.id.configSaveButton);
        urlField = this.findViewById(R.id.urlField);
        apiKeyField = this.findViewById(R.id.apiKeyField);

        serverSpinner = this.findViewById(R.id.serverSpinner);
        serverSpinner.setOnItemSelectedListener(this);

        saveButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v)
            {
                SharedPreferences settings = getSharedPreferences("tordaTro", MODE_PRIVATE);
                SharedPreferences.Editor editor = settings.edit();
                editor.putString("cnurl", urlField.getText().toString());
                editor.putString("cnkey", apiKeyField.getText().toString());
                // apply writes to disk asynchronously, but the values are in the in-memory
                // preferences at once for the login screen.
                editor.apply();

                final Intent intent = new Intent(ServerConfigurationActivity.this, LoginActivity.class);
                ServerConfigurationActivity.this.startActivity(intent);
                ServerConfigurationActivity.this.finish();
            }
        });

        // The receiver is registered before the task starts, so a quickly sent result is not
        // missed; onDestroy unregisters it.
        LocalBroadcastManager.getInstance(this).registerReceiver(serverListReceiver, new IntentFilter("SERVERLIST"));
        new ServerListTask().execute(ServerConfigurationActivity.this);
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(serverListReceiver);
        super.onDestroy();
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        HashMap<String, String> entry = (HashMap<String, String>)serverList.get(position);
        urlField.setText(entry.get("url"));
        apiKeyField.setText(entry.get("apikey"));
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
        // With no selection, both fields are cleared rather than left holding an earlier server's
        // values.
        urlField.setText("");
        apiKeyField.setText("");
    }

}
