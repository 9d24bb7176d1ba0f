/*
 * Lists all news feeds from NewsFeedDao. Tapping an official feed flips its display flag and saves
 * it at once. Tapping any other feed, or the add menu item, opens NewsFeedAddEditActivity and sets
 * reloadOnFocus. The list is then read again when this window regains focus after the editor
 * closes.
 */
package de.dorsatro.tordatro.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import de.dorsatro.tordatro.R;
import de.dorsatro.tordatro.models.NewsFeed;

import ui.campus.adapters.NewsFeedAdapter;

import app.database.NewsFeedDao;

public class NewsFeedsActivity extends AppCompatActivity {

    /**
     * Set before the editor starts and cleared on the next focus gain, so returning from the
     * editor triggers one reload.
     */
    private boolean reloadOnFocus = false;
    private NewsFeedDao feedStore;
    private NewsFeedAdapter feedAdapter;

    private void refreshFeeds() {
        this.feedStore.open();
        this.feedAdapter.setNewsFeeds(this.feedStore.getAll());
        this.feedStore.close();
        // notifyDataSetInvalidated makes the ListView rebuild its rows from the newly set list.
        this.feedAdapter.notifyDataSetInvalidated();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_newsfeeds);

        Toolbar toolbar = this.findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.newsfeedList);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        ViewCompat.setOnApplyWindowInsetsListener(toolbar, (v, insets) -> {
            v.setPadding(0, insets.getInsets(WindowInsetsCompat.Type.systemBars()).top, 0, 0);
            return insets;
        });

        feedStore = new NewsFeedDao(this);
        feedAdapter = new NewsFeedAdapter(this);

        // The list is loaded before the adapter is attached, so it has data on first draw.
        this.refreshFeeds();
        ListView feedList = this.findViewById(R.id.feedList);
        feedList.setAdapter(feedAdapter);
        feedList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView parent, View view, int position, long id) {
                NewsFeed newsFeed = feedAdapter.getItem(position);
                // Official feeds are not opened in the editor. Their toggle is written through
                // feedStore.update and the list is reloaded at once, so no focus-based reload is
                // needed.
                if (newsFeed.officialFeed) {
                    newsFeed.displayFeed = !newsFeed.displayFeed;
                    feedStore.open();
                    feedStore.update(newsFeed);
                    feedStore.close();
                    refreshFeeds();

                } else {
                    reloadOnFocus = true;
                    Intent intent = new Intent(NewsFeedsActivity.this, NewsFeedAddEditActivity.class);
                    intent.putExtra("newsFeed", newsFeed);
                    startActivity(intent);
                }
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.newsfeeds, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_add_newsfeed:
                this.reloadOnFocus = true;
                startActivity(new Intent(this, NewsFeedAddEditActivity.class));
                break;
            case android.R.id.home:
                this.finish();
                break;
            default:
                break;
        }
        return true;
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Focus gains with the flag unset do nothing, so reloads happen only after the editor was
        // started from here.
        if (hasFocus && this.reloadOnFocus) {
            this.reloadOnFocus = false;
            this.refreshFeeds();
        }
    }

}
