/*
 * Lists miscellaneous entries read from MiscellaneousDao and refreshes them from the server
 * through MiscellaneousDataTask. reloadList copies all stored entries into the adapter. onRefresh
 * registers resultReceiver for "MISCELLANEOUS" and starts the task, and the receiver reloads on
 * success or shows a toast for the listed errors. onStart starts a refresh when the stored
 * timestamp is at least twelve hours old.
 */
package de.dorsatro.tordatro.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import ui.campus.adapters.MiscellaneousAdapter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.database.MiscellaneousDao;

import de.dorsatro.tordatro.R;

import java.util.HashMap;

import app.tordatro.core.DataFetchException;
import app.tordatro.core.MiscellaneousDataTask;

/**
 * Activity for displaying miscellaneous data.
 */
public class MiscellaneousActivity extends AppCompatActivity implements SwipeRefreshLayout.OnRefreshListener{
    private MiscellaneousAdapter listAdapter;
    private MiscellaneousDao miscellaneousDatabase;
    private SwipeRefreshLayout refreshLayout;
    private SharedPreferences prefs;
    /**
     * Keeps a second task from starting while one runs; reset by resultReceiver.
     */
    private boolean loading = false;

    /**
     * Reads all entries in the order open, getAll, reset, then tells the adapter to redraw.
     */
    private void reloadList() {
        miscellaneousDatabase.open();
        listAdapter.setEntries(miscellaneousDatabase.getAll());
        miscellaneousDatabase.close();

        listAdapter.notifyDataSetChanged();
    }

    @Override
    public void onRefresh() {
        if (!loading) {
            loading = true;
            refreshLayout.setRefreshing(true);
            // The activity is passed to the task as its only argument.
            new MiscellaneousDataTask().execute(this);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_miscellaneous);

        // toolbar
        androidx.appcompat.widget.Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.title_activity_miscellaneous);
        setSupportActionBar(toolbar);
        getSupportActionBar()
                .setDisplayHomeAsUpEnabled(true);

        // add status bar padding
        ViewCompat.setOnApplyWindowInsetsListener(toolbar, (v, windowInsets) -> {
            v.setPadding(0, windowInsets.getInsets(WindowInsetsCompat.Type.systemBars()).top, 0, 0);
            return windowInsets;
        });

        prefs = getSharedPreferences("tordaTro", Context.MODE_PRIVATE);
        listAdapter = new MiscellaneousAdapter(this);
        miscellaneousDatabase = new MiscellaneousDao(this);

        ListView listView = findViewById(R.id.miscellaneous_list);
        refreshLayout = findViewById(R.id.misc_list_refresh_layout);

        refreshLayout.setOnRefreshListener(this);
        refreshLayout.setColorSchemeResources(
                R.color.swipe_refresh_color1, R.color.swipe_refresh_color2,
                R.color.swipe_refresh_color3, R.color.swipe_refresh_color4
        );
        listView.setAdapter(listAdapter);

        // Shows the stored entries at once, before any network refresh.
        reloadList();

        // Registered for the life of the screen, so a result that arrives while another screen is
        // in front still ends the refresh.
        LocalBroadcastManager.getInstance(this).registerReceiver(resultReceiver, new IntentFilter("MISCELLANEOUS"));
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_miscellaneous, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;

            default:
                break;
        }

        return true;
    }

    /**
     * Failure data comes as a HashMap under "result" holding "errorCode" and "errorMessage". Only
     * the five listed error types show a toast; any other type ends the refresh with no message.
     */
    private BroadcastReceiver resultReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            loading = false;
            refreshLayout.setRefreshing(false);
            if(intent.getBooleanExtra("success", false)) {
                reloadList();
            }else {
                HashMap<String, Object> errorData = (HashMap<String, Object>) intent.getSerializableExtra("result");
                switch ((DataFetchException.ErrorType) errorData.get("errorCode")) {
                    case NoInternetConnection:
                    case ServerUnavailable:
                    case UnknownError:
                    case InvalidResponse:
                    case UnableToParseData:
                        Toast.makeText(getApplicationContext(), errorData.get("errorMessage").toString(), Toast.LENGTH_LONG).show();
                        break;

                    default:
                        break;
                }
            }
        }
    };

    @Override
    public void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(resultReceiver);
    }

    @Override
    public void onStart() {
        super.onStart();

        // A missing key reads as 0, so the first start always refreshes.
        long savedTimestamp = prefs.getLong("Miscellaneous_Last_Update", 0);

        // reload if last reload was at least twelve hours ago
        if ((System.currentTimeMillis() - savedTimestamp) >= (1000 * 60 * 60 * 12)) {
            // Posted 500 ms later rather than started inside onStart.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    onRefresh();
                }
            }, 500);
        }
    }
}
