/*
 * Shows the stored messages in one list, switching between the inbox and sent folders with a
 * toolbar spinner and narrowing them with a search action. All list content comes from
 * MessageStore through reloadMessages or the search filter, each bracketing its read with open()
 * and close() and then notifying the adapter. Server fetches go through GetMessagesRequest,
 * started by swipe-to-refresh or by onStart once the stored timestamp is five minutes old. The
 * GETMESSAGES result broadcast then reloads the list from the store. Tapping an entry, or a
 * "navigationPath" extra that matches a stored message, opens MessageDetailsActivity.
 */
package de.dorsatro.tordatro.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.core.view.MenuItemCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import ui.campus.adapters.MessageAdapter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.database.MessageStore;

import de.dorsatro.tordatro.R;
import de.dorsatro.tordatro.models.Message;
import de.dorsatro.tordatro.utils.ModalPasswordDialog;

import app.flags.SessionState;

import java.util.ArrayList;
import java.util.List;

import app.tordatro.core.TordaTroException;
import app.tordatro.core.GetMessagesRequest;

/**
 * Activity for displaying the list of user's messages.
 */
public class MessagesActivity extends AppCompatActivity implements SwipeRefreshLayout.OnRefreshListener {
    private MessageAdapter messageAdapter;
    private MessageStore messageDatabase;
    private Menu optionsMenu;
    private SwipeRefreshLayout refreshLayout;
    private SharedPreferences prefs;
    /**
     * Chooses the "inbox" or "sent" folder for every load; set by the spinner, position 0 for
     * inbox and 1 for sent.
     */
    private boolean showInbox = true;
    /**
     * Keeps a second GetMessagesRequest from starting while one is pending; cleared when any
     * result broadcast arrives.
     */
    private boolean refreshing = false;


    /**
     * Loads the whole current folder with no search term, so it also drops any search filter that
     * was shown.
     */
    private void reloadMessages() {
        messageDatabase.open();
        if (showInbox) {
            messageAdapter.setMessages(messageDatabase.getMessages("inbox", null));
        } else {
            messageAdapter.setMessages(messageDatabase.getMessages("sent", null));
        }
        // Every store read in this class is bracketed by open() before and close() after, in this
        // order.
        messageDatabase.close();

        // Without this the ListView keeps drawing the previous list.
        messageAdapter.notifyDataSetChanged();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_messages, menu);

        MenuItem search = menu.findItem(R.id.menu_action_search);
        SearchView searchView = (SearchView) MenuItemCompat.getActionView(search);

        // Both callbacks of this listener pass their text to filterMessages, so either event runs
        // the same folder query.
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            private void filterMessages(String query) {
                String folder = (showInbox)? "inbox":"sent";

                messageDatabase.open();
                // An empty query passes null, giving the same unfiltered folder list as
                // reloadMessages.
                if (query.length() > 0) {
                    messageAdapter.setMessages(messageDatabase.getMessages(folder, query));
                } else {
                    messageAdapter.setMessages(messageDatabase.getMessages(folder, null));
                }
                messageDatabase.close();
                messageAdapter.notifyDataSetChanged();
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                filterMessages(newText);
                return true;
            }

            @Override
            public boolean onQueryTextSubmit(String query) {
                filterMessages(query);
                return true;
            }
        });

        // Expansion is always allowed; collapsing the search view restores the full folder through
        // reloadMessages.
        MenuItemCompat.setOnActionExpandListener(search, new MenuItemCompat.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                return true;
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                reloadMessages();
                return true;
            }
        });

        // Kept for onSearchRequested, which looks up the search item in this menu.
        optionsMenu = menu;
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onRefresh() {
        // Pulls are ignored while a request is pending; the flag and the spinner are reset in
        // resultReceiver, or by onResume when the result came while this screen was paused.
        if (!refreshing) {
            refreshing = true;
            refreshLayout.setRefreshing(true);
            new GetMessagesRequest().send();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelling the password dialog closes the list; any other result keeps it open without
        // repeating the request.
        if (requestCode == ModalPasswordDialog.successResultCode) {
            if (resultCode == ModalPasswordDialog.cancelResultCode) {
                finish();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_messages);

        // toolbar
        androidx.appcompat.widget.Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar()
                .setDisplayHomeAsUpEnabled(true);
        getSupportActionBar()
                .setDisplayShowTitleEnabled(false);


        // add status bar padding
        ViewCompat.setOnApplyWindowInsetsListener(toolbar, (v, windowInsets) -> {
            v.setPadding(0, windowInsets.getInsets(WindowInsetsCompat.Type.systemBars()).top, 0, 0);
            return windowInsets;
        });

        // spinner
        Spinner spinner = findViewById(R.id.filter_spinner);
        List<String> entries = new ArrayList<>();
        entries.add(getResources().getString(R.string.inbox_filter_spinner));
        entries.add(getResources().getString(R.string.outbox_filter_spinner));

        ArrayAdapter<String> adapter = new ArrayAdapter<>(this,
                R.layout.toolbar_spinner_dropdown_item, android.R.id.text1, entries);
        spinner.setAdapter(adapter);
        // Choosing a folder reloads the list from the store; positions follow the order the
        // entries were added, 0 inbox and 1 outbox.
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                if (pos == 0) {
                    showInbox = true;
                } else if (pos == 1) {
                    showInbox = false;
                }

                reloadMessages();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                // must be defined
            }
        });

        // populate the list
        messageAdapter = new MessageAdapter(this);

        ListView messageList = findViewById(R.id.messages_list);
        refreshLayout = findViewById(R.id.message_list_refresh_layout);
        messageDatabase = new MessageStore(getApplicationContext());
        prefs = getSharedPreferences("tordaTro", Context.MODE_PRIVATE);

        refreshLayout.setOnRefreshListener(this);
        refreshLayout.setColorSchemeResources(
                R.color.swipe_refresh_color1, R.color.swipe_refresh_color2,
                R.color.swipe_refresh_color3, R.color.swipe_refresh_color4
        );

        messageList.setAdapter(messageAdapter);

        messageList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(MessagesActivity.this, MessageDetailsActivity.class);
                // The item comes from the adapter at the tapped position, so it matches the folder
                // and filter currently shown.
                intent.putExtra("message", messageAdapter.getItem(position));
                startActivity(intent);
            }
        });

        // Fills the list from the store right away, before any server request.
        reloadMessages();

        // open the message given by the navigation path, if any
        String navigationPath = getIntent().getStringExtra("navigationPath");

        // A null or empty path skips the lookup; a path with no stored match opens nothing and
        // only the list is shown.
        if (navigationPath != null && navigationPath.length() > 0) {
            Message message;
            messageDatabase.open();
            message = messageDatabase.getMessage(navigationPath);
            messageDatabase.close();

            if (message != null) {
                Intent intent = new Intent(this, MessageDetailsActivity.class);
                intent.putExtra("message", message);
                // The details screen starts on top of the list, so going back from it lands here.
                startActivity(intent);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
        }

        return true;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            // hardware search key
            case KeyEvent.KEYCODE_SEARCH:
                this.onSearchRequested();
                return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * Serves GETMESSAGES and LOGINCHECK results. It always ends the refresh state first; success
     * reloads from the store, password errors open ModalPasswordDialog and all other errors show a
     * toast.
     */
    private BroadcastReceiver resultReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            refreshing = false;
            refreshLayout.setRefreshing(false);
            boolean success = intent.getBooleanExtra("success", false);
            if (success) {
                reloadMessages();
            } else {
                String errorMessage = intent.getStringExtra("errorMessage");
                TordaTroException.ErrorType errorType = (TordaTroException.ErrorType) intent.getSerializableExtra("errorCode");
                switch(errorType) {
                    case ReenterPassword:
                    case RequirePasswordChange:
                        Intent popupIntent = new Intent(getApplicationContext(), ModalPasswordDialog.class);
                        popupIntent.putExtra("message", errorMessage);
                        startActivityForResult(popupIntent, ModalPasswordDialog.successResultCode);
                        break;
                    default:
                        Toast.makeText(getApplicationContext(), errorMessage, Toast.LENGTH_LONG).show();
                        break;
                }
            }
        }
    };

    @Override
    public void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(resultReceiver);
    }

    // reloads the messages if they were flagged as changed
    @Override
    public void onResume() {
        super.onResume();
        LocalBroadcastManager.getInstance(this).registerReceiver(resultReceiver, new IntentFilter("GETMESSAGES"));
        LocalBroadcastManager.getInstance(this).registerReceiver(resultReceiver, new IntentFilter("LOGINCHECK"));
        // A refresh still running when this screen paused has lost its result, so it is sent
        // again.
        if (refreshing) {
            refreshing = false;
            onRefresh();
        }
        // SessionState.messagesChanged is a shared flag; it is cleared only after the reload, so a
        // change flagged while this screen was away is shown once on return.
        if(SessionState.messagesChanged){
           reloadMessages();
           SessionState.messagesChanged=false;
        }
    }

    /**
     * Relies on optionsMenu, which only onCreateOptionsMenu sets, and returns true to report the
     * request as handled.
     */
    @Override
    public boolean onSearchRequested() {
        MenuItem item = optionsMenu.findItem(R.id.menu_action_search);

        if (MenuItemCompat.isActionViewExpanded(item)) {
            MenuItemCompat.collapseActionView(item);
        } else {
            MenuItemCompat.expandActionView(item);
        }
        return true;
    }

    @Override
    public void onStart() {
        super.onStart();

        // A missing timestamp reads as 0, so the first start always refreshes.
        long savedTimestamp = prefs.getLong("Message_Last_Update", 0);

        // reload if last reload was at least 5 minutes ago
        if ((System.currentTimeMillis() - savedTimestamp) >= (1000 * 60 * 5)) {
            // The refresh is posted 500 ms later on the current thread's looper instead of running
            // inside onStart.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    onRefresh();
                }
            }, 500);
        }
    }
}
