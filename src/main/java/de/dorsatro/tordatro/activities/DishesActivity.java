/*
 * Shows a canteen's dishes in a list read from the local MenuStore, and refreshes them in the
 * background through DataFetcher. onCreate takes the canteen from the intent, wires the list and
 * the swipe-to-refresh layout, loads the stored dishes and jumps to today's entry. onStart asks
 * for a refresh after a 500 ms delay when the canteen's stored last-update time is at least 12
 * hours old. A refresh runs DishLoadTask, which fetches additive data and then dish data off the
 * UI thread, then either reloads the list from the store or shows the error in a toast. The
 * loading flag keeps two refreshes from overlapping, and onResume re-reads favorites when the
 * shared SessionState flag says they changed.
 */
package de.dorsatro.tordatro.activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import ui.campus.adapters.DishAdapter;
import app.database.MenuStore;
import de.dorsatro.tordatro.R;
import de.dorsatro.tordatro.models.Canteen;
import app.tordatro.core.DataFetchException;
import app.tordatro.core.DataFetcher;
import app.flags.SessionState;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedHashMap;

public class DishesActivity extends androidx.appcompat.app.AppCompatActivity implements SwipeRefreshLayout.OnRefreshListener {
    private Canteen canteen;
    private DishAdapter dishAdapter;
    private MenuStore dishStore;
    private SwipeRefreshLayout refreshLayout;
    private SharedPreferences preferences;
    private ListView listView;
    /**
     * Index of the first dish dated today; it stays 0 (the top of the list) until reloadDishes
     * finds a match, and keeps its old value when a reload finds none.
     */
    private int todayPosition = 0;
    /**
     * Set in onPreExecute and cleared in showResult, both on the UI thread, so onRefresh ignores
     * swipes and timed refreshes while a task is running.
     */
    private boolean loading = false;

    // Reloads dishes and favorites from the store and remembers the list position for today.
    private void reloadDishes()
    {
        // The store is opened only for these two reads and closed before the adapter is told to
        // redraw.
        dishStore.open();
        dishAdapter.setItems(dishStore.getDishes(canteen.canteenId));
        dishAdapter.setNames(dishStore.getFavoriteDishes());
        dishStore.close();
        dishAdapter.notifyDataSetChanged();
        Calendar calendarToday = Calendar.getInstance();
        // Today and each dish day are compared as "yyyy-MM-dd" strings, so the time of day plays
        // no part.
        String strDate = new SimpleDateFormat("yyyy-MM-dd").format(calendarToday.getTime());
        // Stops at the first match: if dishes for yesterday fill indexes 0 to 2 and today's start
        // at index 3, todayPosition becomes 3.
        for (int index = 0; index < dishAdapter.getCount(); index++) {
            if (new SimpleDateFormat("yyyy-MM-dd").format(dishAdapter.getItem(index).day.getTime()).equals(strDate)) {
                this.todayPosition = index;
                return;
            }
        }
    }

    @Override
    public void onRefresh()
    {
        // A refresh already running makes this call do nothing, so no second task is started.
        if (!this.loading) {
            new DishLoadTask().execute();
        }
    }

    private class DishLoadTask extends AsyncTask<Void, Void, HashMap<String, Object>>
    {
        @Override
        protected HashMap<String, Object> doInBackground(Void... params) {
            // An empty map means success; showResult checks for exactly that.
            HashMap<String, Object> result = new HashMap<>();
            try {
                // A failed additive fetch is only logged, and the dish fetch below still runs.
                DataFetcher.getInstance().load("GetAdditiveData", null);
            } catch (DataFetchException exception) {
                exception.printStackTrace();
            }
            try {
                LinkedHashMap<String, Object> arguments = new LinkedHashMap<>();
                arguments.put("canteenId", DishesActivity.this.canteen.canteenId);
                DataFetcher.getInstance().load("GetDishData", arguments);
            } catch (DataFetchException exception) {
                // The error type and message are put in the map so that onPostExecute can report
                // them on the UI thread.
                result.put("errorCode", exception.errorType);
                result.put("errorMessage", exception.getLocalizedMessage());
            }
            return result;
        }

        @Override
        protected void onPostExecute(HashMap<String, Object> result) {
            showResult(result);
        }

        @Override
        protected void onPreExecute() {
            DishesActivity.this.loading = true;
            DishesActivity.this.refreshLayout.setRefreshing(true);
        }

        /**
         * Runs on the UI thread, so it may touch the views and the loading flag.
         */
        protected void showResult(HashMap<String, Object> result) {
            DishesActivity.this.loading = false;
            DishesActivity.this.refreshLayout.setRefreshing(false);
            // On success the list is rebuilt from the store, which also recomputes todayPosition;
            // the list is not scrolled to it here.
            if (result.isEmpty()) {
                DishesActivity.this.reloadDishes();
                return;
            }
            // Only the listed error types raise a toast; any other type ends the refresh with no
            // message.
            switch ((DataFetchException.ErrorType) result.get("errorCode"))
            {
                case ServerUnavailable:
                case NoInternetConnection:
                case UnknownError:
                case InvalidResponse:
                case UnableToParseData:
                    Toast.makeText(DishesActivity.this.getApplicationContext(), result.get("errorMessage").toString(), Toast.LENGTH_LONG).show();
                    return;
            }
        }
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_dishes);

        // The activity needs a "canteen" extra: its name titles the toolbar and its id selects the
        // dishes and the last-update key.
        this.canteen = getIntent().getParcelableExtra("canteen");

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(this.canteen.name);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // Pads the toolbar by the height of the top system bar so its content sits below the
        // status bar.
        ViewCompat.setOnApplyWindowInsetsListener(toolbar, (view, insets) -> {
            view.setPadding(0, insets.getInsets(WindowInsetsCompat.Type.systemBars()).top, 0, 0);
            return insets;
        });

        this.dishStore = new MenuStore(this);

        this.dishAdapter = new DishAdapter(this);
        this.preferences = getSharedPreferences("tordaTro", MODE_PRIVATE);
        this.listView = findViewById(R.id.dishesListView);
        this.refreshLayout = findViewById(R.id.dishes_swipeRefreshLayout);
        this.refreshLayout.setOnRefreshListener(this);
        this.refreshLayout.setColorSchemeResources(R.color.mensaBlue2, R.color.mensaBlue, R.color.mensaPurple2, R.color.mensaPurple);
        this.listView.setAdapter(this.dishAdapter);
        this.listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                Intent intent = new Intent(DishesActivity.this, DishDetailsActivity.class);
                // The dish and its favorite state are handed to DishDetailsActivity; favorite
                // changes made there are picked up in onResume through SessionState.
                intent.putExtra("dish", DishesActivity.this.dishAdapter.getItem(position));
                intent.putExtra("favorite", DishesActivity.this.dishAdapter.isSelected(position));
                DishesActivity.this.startActivity(intent);
            }
        });
        // Loads synchronously from the store so todayPosition is known before the selection is
        // set.
        reloadDishes();
        this.listView.setSelection(this.todayPosition);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.dishes, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        int itemId = menuItem.getItemId();
        // 16908332 is the value of android.R.id.home, the toolbar's Up button, which closes this
        // screen.
        if (itemId != 16908332) {
            switch (itemId)
            {
                case R.id.menu_today:
                    this.listView.smoothScrollToPosition(this.todayPosition);
                    break;
            }
        } else {
            finish();
        }
        // Every item counts as handled, including ids not matched above.
        return true;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The flag is cleared once the favorites are re-read, so each change causes a single
        // reload.
        if (SessionState.favoritesChanged) {
            this.dishStore.open();
            this.dishAdapter.setNames(this.dishStore.getFavoriteDishes());
            this.dishStore.close();
            this.dishAdapter.notifyDataSetChanged();
            SessionState.favoritesChanged = false;
        }
    }

    @Override
    public void onStart()
    {
        super.onStart();
        // 43200000 ms is 12 hours; a canteen with no stored time reads as 0 and so always triggers
        // a refresh.
        if (System.currentTimeMillis() - this.preferences.getLong("Dish_Last_Update_" + this.canteen.canteenId, 0) >= 43200000) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    DishesActivity.this.onRefresh();
                }
            }, 500);
        }
    }
}
