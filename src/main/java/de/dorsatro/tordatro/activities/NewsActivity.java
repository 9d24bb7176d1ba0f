/*
 * Shows stored news items and lets the user open one, filter by read state and manage feeds.
 * reloadNews uses the count of unofficial feeds to decide whether the unread/all spinner is
 * offered, then loads items from NewsItemDao into the adapter. onRefresh starts a NewsFeedTask,
 * and its "NEWS" broadcast saves the update time and reloads. onStart refreshes once that time is
 * an hour old. Opening an item marks it read first, and coming back from NewsFeedsActivity
 * triggers a reload when the window regains focus.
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
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import ui.campus.adapters.NewsItemAdapter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.database.NewsFeedDao;
import app.database.NewsItemDao;

import de.dorsatro.tordatro.R;
import de.dorsatro.tordatro.models.NewsFeed;
import de.dorsatro.tordatro.models.NewsItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import app.tordatro.core.DataFetchException;
import app.tordatro.core.NewsFeedTask;

/**
 * Activity for reading news.
 */
public class NewsActivity extends AppCompatActivity implements SwipeRefreshLayout.OnRefreshListener {
    private NewsItemAdapter newsAdapter;
    private NewsItemDao newsItemDatabase;
    /**
     * Set when NewsFeedsActivity is started; consumed by onWindowFocusChanged so the list reloads
     * once after the feeds may have changed.
     */
    private boolean returningFromFeeds = false;
    private NewsFeedDao feedDatabase;
    private SwipeRefreshLayout refreshLayout;
    private Spinner filterSpinner;
    private SharedPreferences prefs;
    /**
     * Spinner position 0 means unread only and 1 means all items; forced back to true when there
     * are no unofficial feeds.
     */
    private boolean showUnreadOnly = true;
    private boolean loading = false;


    /**
     * The spinner state is settled first because the branch for no unofficial feeds resets
     * showUnreadOnly before it is passed to getByFilter.
     */
    private void reloadNews() {
        feedDatabase.open();
        int unofficialFeeds = feedDatabase.countUnofficial();
        feedDatabase.close();

        // With no unofficial feeds the filter is hidden and pinned to unread only, so the list
        // cannot stay on "all". Example: a count of 0 resets the selection to position 0, while a
        // count of 2 keeps the current choice.
        if (unofficialFeeds > 0) {
            filterSpinner.setVisibility(View.VISIBLE);
            getSupportActionBar()
                    .setDisplayShowTitleEnabled(false);
        } else {
            showUnreadOnly = true;
            filterSpinner.setSelection(0);
            filterSpinner.setVisibility(View.GONE);
            getSupportActionBar()
                    .setDisplayShowTitleEnabled(true);
            getSupportActionBar()
                    .setTitle(R.string.news_title);
        }

        newsItemDatabase.open();
        newsAdapter.setNewsItems(newsItemDatabase.getByFilter(showUnreadOnly, true));
        newsItemDatabase.close();

        newsAdapter.notifyDataSetChanged();
    }

    @Override
    public void onRefresh() {
        if (!loading) {
            loading = true;
            refreshLayout.setRefreshing(true);
            new NewsFeedTask().execute(true, this);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_news);

        // toolbar
        androidx.appcompat.widget.Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar()
                .setDisplayHomeAsUpEnabled(true);

        // add status bar padding
        ViewCompat.setOnApplyWindowInsetsListener(toolbar, (v, windowInsets) -> {
            v.setPadding(0, windowInsets.getInsets(WindowInsetsCompat.Type.systemBars()).top, 0, 0);
            return windowInsets;
        });

        // spinner
        filterSpinner = findViewById(R.id.filter_spinner);
        List<String> entries = new ArrayList<>();
        entries.add(getResources().getString(R.string.unread_filter_spinner));
        entries.add(getResources().getString(R.string.all_filter_spinner));

        ArrayAdapter<String> adapter = new ArrayAdapter<>(
                this, R.layout.toolbar_spinner_dropdown_item,
                android.R.id.text1, entries
        );
        filterSpinner.setAdapter(adapter);
        filterSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                if (pos == 0) {
                    showUnreadOnly = true;
                } else if (pos == 1) {
                    showUnreadOnly = false;
                }

                reloadNews();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) { }
        });
        // populate the list
        newsAdapter = new NewsItemAdapter(this);
        // All three objects used by reloadNews are created before the reloadNews call at the end
        // of onCreate.
        newsItemDatabase = new NewsItemDao(this);
        feedDatabase = new NewsFeedDao(this);
        prefs = getSharedPreferences("tordaTro", Context.MODE_PRIVATE);

        ListView listView = findViewById(R.id.news_list);
        refreshLayout = findViewById(R.id.news_list_refresh_layout);

        refreshLayout.setOnRefreshListener(this);
        refreshLayout.setColorSchemeResources(
                R.color.swipe_refresh_color1, R.color.swipe_refresh_color2,
                R.color.swipe_refresh_color3, R.color.swipe_refresh_color4
        );
        listView.setAdapter(newsAdapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                NewsItem newsItem = newsAdapter.getItem(position);

                // The feed is looked up by the item's newsFeedId and sent to the details screen
                // along with the item.
                feedDatabase.open();
                NewsFeed newsFeed = feedDatabase.getById(newsItem.newsFeedId);
                feedDatabase.close();

                Intent intent = new Intent(NewsActivity.this, NewsDetailsActivity.class);
                intent.putExtra("newsItem", newsItem);
                intent.putExtra("newsFeed", newsFeed);

                // Only unread items cause a write. The read flag is saved before the details
                // screen starts, and the list is reloaded so that in unread-only mode the item
                // drops out at once.
                if (!newsItem.read) {
                    newsItemDatabase.open();
                    newsItem.read = true;
                    newsItemDatabase.update(newsItem);
                    newsItemDatabase.close();

                    reloadNews();
                }

                startActivity(intent);
            }
        });

        reloadNews();

        // Registered for the life of the screen, so a result that arrives while another screen is
        // in front still ends the refresh.
        LocalBroadcastManager.getInstance(this).registerReceiver(resultReceiver, new IntentFilter("NEWS"));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_news, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;

            case R.id.menu_action_manage_feeds:
                // The flag is set before leaving so the reload happens on the way back.
                returningFromFeeds = true;
                startActivity(new Intent(this, NewsFeedsActivity.class));
                break;

            default:
                break;
        }

        return true;
    }

    private BroadcastReceiver resultReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            loading = false;
            refreshLayout.setRefreshing(false);
            // Success saves the current time as NewsItem_Last_Update for the hourly check in
            // onStart; a failure keeps the old time, so the next start tries again.
            if(intent.getBooleanExtra("success", false)) {
                prefs.edit()
                        .putLong("NewsItem_Last_Update", System.currentTimeMillis())
                        .apply();
                reloadNews();
            }else {
                // Error data arrives as a HashMap under "result"; only the five listed types show
                // a toast.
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

        long savedTimestamp = prefs.getLong("NewsItem_Last_Update", 0);

        // reload if last reload was at least an hour ago
        if ((System.currentTimeMillis() - savedTimestamp) >= (1000 * 60 * 60)) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    onRefresh();
                }
            }, 500);
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        if (hasFocus) {
            // The flag is cleared before reloading so later focus changes, such as a dialog
            // closing, do not reload again.
            if (returningFromFeeds) {
                returningFromFeeds = false;

                reloadNews();
            }
        }
    }
}
