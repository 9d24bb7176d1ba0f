/*
 * Lists the canteens kept in MenuStore and refreshes them on pull-down, or automatically when the
 * last update is at least 12 hours old. onRefresh starts CanteenFetchTask, and the outcome comes
 * back as a local "CANTEENS" broadcast to refreshReceiver. The receiver stops the spinner and
 * either reloads the list from the store or shows the error message. The refreshing flag is set in
 * onRefresh and cleared only by the receiver, so a second fetch cannot start while one is running.
 * Tapping a canteen opens its menu website when it has one, and its dishes otherwise.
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
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import de.dorsatro.tordatro.R;
import de.dorsatro.tordatro.models.Canteen;

import java.util.HashMap;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.tordatro.core.DataFetchException;
import app.tordatro.core.CanteenFetchTask;

import app.database.MenuStore;

import ui.campus.adapters.CanteenAdapter;

public class CanteensActivity extends AppCompatActivity implements SwipeRefreshLayout.OnRefreshListener {

    /**
     * True from the start of a fetch until its result broadcast arrives. It is read and written by
     * onRefresh and refreshReceiver, both on the main thread.
     */
    private boolean refreshing = false;

    private SwipeRefreshLayout swipeRefresh;
    private MenuStore repository;
    private CanteenAdapter adapter;
    private SharedPreferences preferences;

    /*
     * This class is overriden to implement the receiver in the activity
     */
    private BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing "success" extra counts as failure. On failure, "result" holds a map with
            // the keys "errorCode" and "errorMessage".
            boolean result = intent.getBooleanExtra("success", false);
            if (result) {
                refreshing = false;
                swipeRefresh.setRefreshing(false);
                reloadCanteens();
            } else {
                refreshing = false;
                swipeRefresh.setRefreshing(false);
                HashMap<String, Object> errorMap = (HashMap<String, Object>) intent.getSerializableExtra("result");
                DataFetchException.ErrorType errorCode = (DataFetchException.ErrorType)errorMap.get("errorCode");
                // Only the listed error types show their message in a toast; any other type just
                // ends the refresh without a message.
                switch (errorCode) {
                    case NoInternetConnection:
                    case ServerUnavailable:
                    case UnknownError:
                    case InvalidResponse:
                    case UnableToParseData:
                        Toast.makeText(getApplicationContext(), errorMap.get("errorMessage").toString(), Toast.LENGTH_LONG).show();
                }
            }
        }
    };

    /**
     * Opens the store only for the read and closes it before the list redraws, so no connection
     * stays open between refreshes.
     */
    private void reloadCanteens() {
        repository.open();
        adapter.setCanteens(repository.getCanteens());
        repository.close();
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onRefresh() {
        // Pulls made while a fetch is running are ignored. The spinner is switched on here because
        // onRefresh is also called from onStart, where no pull started it.
        if (!refreshing) {
            refreshing = true;
            swipeRefresh.setRefreshing(true);
            new CanteenFetchTask().execute(this);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_canteens);

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.canteens_title);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Keep the toolbar clear of the system bars
        ViewCompat.setOnApplyWindowInsetsListener(toolbar, (v, insets) -> {
            int top = insets.getInsets(WindowInsetsCompat.Type.systemBars()).top;
            v.setPadding(0, top, 0, 0);
            return insets;
        });

        preferences = getSharedPreferences("tordaTro", MODE_PRIVATE);
        adapter = new CanteenAdapter(this);
        repository = new MenuStore(this);

        ListView canteensList = findViewById(R.id.lv_canteens);
        swipeRefresh = findViewById(R.id.lv_canteen_refresh);
        swipeRefresh.setOnRefreshListener(this);
        swipeRefresh.setColorSchemeResources(R.color.dishMensaRingfarbe, R.color.dishMensaRingfarbe2, R.color.dishOtherRingfarbe, R.color.dishOtherRingfarbe2);
        canteensList.setAdapter(adapter);
        canteensList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A canteen with a menu URL opens that page in WebViewActivity with JavaScript and
                // pinch zoom on and no template. A canteen without one opens DishesActivity with
                // the canteen itself.
                Canteen current = adapter.getItem(position);
                if (current.menuURL != null && current.menuURL.length() != 0) {
                    Intent intent = new Intent(CanteensActivity.this, WebViewActivity.class);
                    intent.putExtra("HeaderTitle", current.name);
                    intent.putExtra("WebsiteToDisplay", current.menuURL);
                    intent.putExtra("DisplayUsingTemplate", false);
                    intent.putExtra("AllowPinchToZoom", true);
                    intent.putExtra("AllowJavaScript", true);
                    startActivity(intent);
                } else {
                    Intent intent = new Intent(CanteensActivity.this, DishesActivity.class);
                    intent.putExtra("canteen", current);
                    startActivity(intent);
                }
            }

        });

        // Fills the list from stored data at once, before any network refresh.
        reloadCanteens();

        // Registered for the life of the screen, so a result that arrives while another screen is
        // in front still ends the refresh.
        LocalBroadcastManager.getInstance(this).registerReceiver(refreshReceiver, new IntentFilter("CANTEENS"));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreate so the receiver does not outlive the screen.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(refreshReceiver);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Refreshes when at least 12 hours (12 * 1000 * 60 * 60 = 43,200,000 ms) have passed since
        // "Canteen_Last_Update". With no stored value the default 0 makes the first start refresh.
        // onRefresh runs 500 ms after onStart returns, and it is skipped if a fetch is already
        // running.
        if (System.currentTimeMillis() - preferences.getLong("Canteen_Last_Update", 0) >= 12 * 1000 * 60 * 60) {
            (new Handler()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    onRefresh();
                }
            }, 500);
        }
    }

}
