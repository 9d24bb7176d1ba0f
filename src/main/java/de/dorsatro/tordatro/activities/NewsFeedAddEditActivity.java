/*
 * Adds a new news feed, or edits the one passed as the "newsFeed" intent extra. saveFeed checks
 * the typed URL and rejects a URL already used by another feed. It then creates or updates
 * editedFeed and runs SaveFeedTask, which hands the feed to DataFetcher's "GetNewsFeedData" load
 * off the main thread and closes the screen when no error comes back. deleteFeed removes the
 * edited feed and its items directly through the two DAOs. Whether editedFeed is null decides the
 * title, which menu item is shown and whether delete is offered.
 */
package de.dorsatro.tordatro.activities;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.URLUtil;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import de.dorsatro.tordatro.R;
import de.dorsatro.tordatro.models.NewsFeed;

import java.util.HashMap;
import java.util.LinkedHashMap;

import app.database.NewsFeedDao;
import app.database.NewsItemDao;

import app.tordatro.core.DataFetchException;
import app.tordatro.core.DataFetcher;

public class NewsFeedAddEditActivity extends AppCompatActivity implements View.OnClickListener {

    private TextView urlView;
    private NewsItemDao itemStore;
    private NewsFeedDao feedStore;
    /**
     * Null means add mode. It is set from the intent in onCreate and, in add mode, by saveFeed
     * once the URL passes its checks.
     */
    private NewsFeed editedFeed = null;

    private void saveFeed() {
        String url = "";
        try {
            url = urlView.getText().toString();
        } catch(Exception e) {
            e.printStackTrace();
            return;
        }
        // An empty or malformed URL is refused with a toast before any database access.
        if (url.length()<=0 || !URLUtil.isValidUrl(url)) {
            Toast.makeText(getApplicationContext(), R.string.error_invalid_url, Toast.LENGTH_LONG).show();
            return;
        }
        /* Überprüfe, ob URL bereits einem Feed zugeordnet
           wurde. Wenn nicht, wird der neue Feed hinzugefügt. */
        feedStore.open();
        // The store is opened only for this lookup and closed right after it.
        NewsFeed newsFeed = feedStore.getByLink(url);
        feedStore.close();
        // A match blocks saving only when it is a different feed: while editing feed id 5, finding
        // the URL on id 5 passes, but finding it on id 7 shows the error.
        if (newsFeed!=null && (editedFeed==null || newsFeed.id!=editedFeed.id)) {
            Toast.makeText(getApplicationContext(), R.string.error_newsfeed_exists, Toast.LENGTH_LONG).show();
            return;
        }
        // editedFeed is assigned before the fetch runs. If the fetch fails it stays set, so a
        // retry goes through the edit branch, which updates the link and compares ids in the
        // duplicate check.
        if (editedFeed==null) {
            editedFeed = new NewsFeed(url);
            // Feeds added here are shown and marked as not official.
            editedFeed.displayFeed = true;
            editedFeed.officialFeed = false;
        }
        else {
            editedFeed.link = url;
        }
        new SaveFeedTask().execute();
    }

    private void deleteFeed() {
        feedStore.open();
        itemStore.open();
        // The feed's items are deleted before the feed row while both stores are open. The delete
        // button is made visible only in edit mode, so editedFeed is set here.
        itemStore.deleteByFeedId(editedFeed.id);
        feedStore.deleteById(editedFeed.id);
        itemStore.close();
        feedStore.close();
        finishEditing();
    }

    private void finishEditing() {
        this.finish();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.deleteFeedButton:
                deleteFeed();
                break;
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_newsfeedaddedit);

        Toolbar toolbar = this.findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        ViewCompat.setOnApplyWindowInsetsListener(toolbar, (v, insets) -> {
            v.setPadding(0, insets.getInsets(WindowInsetsCompat.Type.systemBars()).top, 0, 0);
            return insets;
        });

        RelativeLayout deleteButton = this.findViewById(R.id.deleteFeedButton);
        // Hidden first; onCreate shows it only when a feed was passed in.
        deleteButton.setVisibility(View.GONE);
        deleteButton.setOnClickListener(this);

        urlView = this.findViewById(R.id.newsFeedUrlField);

        itemStore = new NewsItemDao(this);
        feedStore = new NewsFeedDao(this);

        Intent intent = this.getIntent();
        if ((editedFeed = intent.getParcelableExtra("newsFeed"))!=null) {
            this.getSupportActionBar().setTitle(R.string.title_activity_edit_newsfeed);
            urlView.setText(editedFeed.link);
            deleteButton.setVisibility(View.VISIBLE);
        } else {
            this.getSupportActionBar().setTitle(R.string.title_activity_add_newsfeed);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.newsfeedaddedit, menu);
        MenuItem addNewsFeed = menu.findItem(R.id.menu_add_newsfeed);
        MenuItem saveNewsFeed = menu.findItem(R.id.newsfeedaddedit_menu_save);
        // Only one of the two menu items stays visible, chosen once here from the mode; both lead
        // to saveFeed.
        if (editedFeed==null) {
            saveNewsFeed.setVisible(false);
        } else {
            addNewsFeed.setVisible(false);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_add_newsfeed:
                saveFeed();
                break;
            case R.id.newsfeedaddedit_menu_save:
                saveFeed();
                break;
            case android.R.id.home:
                this.finish();
                break;
            default: break;
        }
        return true;
    }

    private class SaveFeedTask extends AsyncTask<Void, Void, HashMap<String, Object>> {

        @Override
        protected HashMap < String, Object> doInBackground(Void... voids) {
            return submitFeed(voids);
        }

        @Override
        protected void onPostExecute(HashMap<String, Object> result) {
            handleResult(result);
        }

        protected HashMap<String, Object> submitFeed(Void... args) {
            // Stays empty on success. On a DataFetchException it carries the error type and the
            // localized message, and handleResult reads the type.
            HashMap < String, Object > errorData = new HashMap < > ();
            try {
                LinkedHashMap < String, Object > map = new LinkedHashMap < > ();
                map.put("NewsFeed", editedFeed);
                // Runs from doInBackground, off the main thread; the map passes the feed under the
                // key "NewsFeed".
                DataFetcher.getInstance().load("GetNewsFeedData", map);
            }
            catch (DataFetchException exception) {
                errorData.put("errorCode", exception.errorType);
                errorData.put("errorMessage", exception.getLocalizedMessage());
            }
            return errorData;
        }

        protected void handleResult(HashMap<String, Object> errors) {
            if (errors.isEmpty()) {
                finishEditing();
                return;
            }
            DataFetchException.ErrorType errorType = (DataFetchException.ErrorType) errors.get("errorCode");
            // These five error types show one generic toast. Any other type shows nothing and
            // leaves the screen open.
            switch (errorType) {
                case NoInternetConnection:
                case ServerUnavailable:
                case UnknownError:
                case InvalidResponse:
                case UnableToParseData:
                    Toast.makeText(getApplicationContext(), R.string.error_checkresource, Toast.LENGTH_LONG).show();
                    break;
                default:
                    break;
            }
        }
    }
}
