/*
 * Shows a list of events read from a local EventDao database, filtered either by a saved semester
 * choice or by a search query, and refreshes that data through a background loader. A
 * pull-to-refresh, or stale data found in onStart, sends an EventListLoader request. The outcome
 * is handled by resultReceiver, which is registered only between onResume and onPause. On success
 * it rebuilds the list and sends a details request for each stored event. The prefs file, the
 * semesters list and the refreshing flag are shared by the list, the semester dialog and its
 * adapter, and each database read opens EventDao first and closes it afterwards.
 */
package de.dorsatro.tordatro.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.MenuItemCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import ui.campus.adapters.EventAdapter;
import app.tordatro.core.TordaTroException;
import app.tordatro.core.EventDetailsLoader;
import app.tordatro.core.EventListLoader;
import app.database.EventDao;
import de.dorsatro.tordatro.R;
import de.dorsatro.tordatro.models.Event;
import de.dorsatro.tordatro.utils.ModalPasswordDialog;

import java.util.ArrayList;

/**
 * Activity zur Anzeige der Seminarliste
 */
public class EventsActivity extends AppCompatActivity implements SwipeRefreshLayout.OnRefreshListener {
    /**
     * Holds the file "tordaTro", which stores the chosen semester under
     * "Event_Semester_Selection" and the last fetch time under "Event_Last_Update".
     */
    private SharedPreferences prefs;
    /**
     * Stored by onCreateOptionsMenu so that onSearchRequested can look up the search item; it
     * stays null until the options menu has been created.
     */
    private Menu menu; //Menu der Activity
    private EventAdapter eventAdapter;
    /**
     * Feeds the semester dialog: one leading "all semesters" row followed by one row per entry in
     * the semesters field.
     */
    private SemesterFilterAdapter semesterAdapter;
    /**
     * Assigned from builder.show() so that the dialog's own click listener can dismiss it after a
     * choice.
     */
    private AlertDialog semesterDialog = null;
    private EventDao eventDatabase;
    private SwipeRefreshLayout refreshLayout;
    /**
     * Semester names as strings, refilled by reloadEvents; both the dialog and its adapter address
     * them with an offset of one because row 0 is the "all" entry.
     */
    private ArrayList semesters = new ArrayList();
    /**
     * True from onRefresh until a result broadcast arrives. It stops a second load from starting,
     * and onResume re-sends a load if the flag is still set.
     */
    private boolean refreshing = false;

    /**
     * Handles the loader's result broadcast for both registered actions, clearing the loading
     * state before it branches on success or failure.
     */
    private BroadcastReceiver resultReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            // Cleared before any branching so that a new refresh can start whether this result
            // succeeded or failed.
            refreshing = false;

            // Verbergen des Ladezeichens im Kopfbereich
            refreshLayout.setRefreshing(false);

            // A missing "success" extra defaults to false, so it is treated as a failure.
            boolean success = intent.getBooleanExtra("success", false);

            if (success)
            {
                // Erfolg
                reloadEvents();

                // Details zu allen Veranstaltungen laden
                eventDatabase.open();

                // Unlike reloadEvents, this passes no semester, so details are requested for the
                // stored events without the saved semester filter, not only for the visible ones.
                ArrayList events = eventDatabase.search(null, null);
                for (Object item : events)
                {
                    Event event = (Event) item;
                    // One loader per event; for example, 20 stored events send 20 separate detail
                    // requests.
                    new EventDetailsLoader(event.eventId).send();
                }

                eventDatabase.close();
            }
            else
            {

                // Anzeigen einer Fehlermeldung
                String errorMessage = intent.getStringExtra("errorMessage");
                TordaTroException.ErrorType errorCode = (TordaTroException.ErrorType)intent.getSerializableExtra("errorCode");

                // The two password-related codes open the password dialog; every other code shows
                // the message as a long toast.
                switch (errorCode)
                {
                    case ReenterPassword:
                    case RequirePasswordChange:
                        // Anzeigen des Dialogs zum Ändern des Passworts
                        Intent passwordDialog = new Intent(getApplicationContext(), ModalPasswordDialog.class);
                        passwordDialog.putExtra("message", errorMessage);
                        // The request code is the dialog's successResultCode, which
                        // onActivityResult matches to detect a cancel.
                        startActivityForResult(passwordDialog, ModalPasswordDialog.successResultCode);

                        break;
                    default:
                        Toast.makeText(getApplicationContext(), errorMessage, Toast.LENGTH_LONG).show();
                        break;
                }
            }
        }
    };

    /**
     * Lädt die Daten neu
     */
    private void reloadEvents()
    {
        // Passes the saved semester as the filter, or null when none is saved; null is the same
        // value the dialog's "all semesters" entry passes.
        eventDatabase.open();
        eventAdapter.setEvents(eventDatabase.search(prefs.getString("Event_Semester_Selection", null), null));
        // Refreshing the semesters here keeps the semester dialog's row count in step with the
        // database.
        semesters = eventDatabase.getSemesters();
        eventDatabase.close();

        // Notified after the database is closed, so the list redraws with the data set just above.
        eventAdapter.notifyDataSetChanged();
    }

    /**
     * Aktualisiert die Seminardaten (Neuladen der Daten)
     */
    @Override
    public void onRefresh() {
        // Skips the request while a previous load is still waiting for its broadcast.
        if (!refreshing) {
            refreshing = true;
            // Anzeigen des Ladezeichens im Kopfbereich
            refreshLayout.setRefreshing(true);

            // The result comes back through resultReceiver, not through a return value.
            new EventListLoader().send();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Check which request we're responding to
        if (requestCode == ModalPasswordDialog.successResultCode) {
            // Close the activity if the password dialog was cancelled
            if (resultCode == ModalPasswordDialog.cancelResultCode) {
                finish();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_events);

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.title_events);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Anpassen des Layouts an System-Fenster
        ViewCompat.setOnApplyWindowInsetsListener(toolbar, (v, insets) -> {
            // Pads the toolbar's top by the system-bar inset so that its content sits below the
            // status bar.
            v.setPadding(0, insets.getInsets(WindowInsetsCompat.Type.systemBars()).top, 0, 0);

            return insets;
        });

        // Seminare ListView initialisieren
        eventAdapter = new EventAdapter(this);
        // Reads the activity's semesters field directly, so it reflects whatever reloadEvents
        // loaded last.
        semesterAdapter = new SemesterFilterAdapter(this);
        ListView eventsListView = findViewById(R.id.eventsListView);

        refreshLayout = findViewById(R.id.refreshLayout);
        prefs = getSharedPreferences("tordaTro", Context.MODE_PRIVATE);

        refreshLayout.setOnRefreshListener(this);
        refreshLayout.setColorSchemeResources(
                R.color.accent,
                R.color.accent700,
                R.color.primary400,
                R.color.primary
        );

        eventsListView.setAdapter(eventAdapter);

        // Listener für das Drücken auf Seminare einrichten
        eventsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView parent, View view, int position, long id) {
                Intent intent = new Intent(EventsActivity.this, EventDetailsActivity.class);
                // Passes the object the adapter returns for the tapped position as the "event"
                // extra.
                intent.putExtra("event", eventAdapter.getItem(position));
                startActivity(intent);
            }
        });

        // Datenbankzugriffsobjekte erzeugen
        eventDatabase = new EventDao(this);

        reloadEvents();

        //Behandeln des Intents für den Direktaufruf
        String navigationPath = getIntent().getStringExtra("navigationPath");
        // A non-empty navigationPath is looked up as a course data id; if it matches, the details
        // screen opens on top of the list.
        if (navigationPath != null && navigationPath.length() > 0) {
            eventDatabase.open();
            Event lecture = eventDatabase.getByCourseDataId(navigationPath);
            eventDatabase.close();

            // If no event matches, only the list is shown.
            if (lecture != null) {

                // Eintrag öffnen
                Intent intent = new Intent(this, EventDetailsActivity.class);
                intent.putExtra("event", lecture);

                startActivity(intent);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.activity_events, menu);

        MenuItem searchItem = menu.findItem(R.id.action_search);
        SearchView searchView = (SearchView) MenuItemCompat.getActionView(searchItem);
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String s) {
                // Submitting and each text change run the same filter, so the list updates as the
                // user types.
                filterEvents(s);
                return true;
            }

            @Override
            public boolean onQueryTextChange(String s) {
                filterEvents(s);
                return true;
            }

            private void filterEvents(String search) {
                eventDatabase.open();

                // A non-empty query searches without the saved semester filter; clearing the query
                // goes back to the saved semester's list.
                if (search.length() > 0) {
                    eventAdapter.setEvents(eventDatabase.search(null, search));
                } else {
                    eventAdapter.setEvents(eventDatabase.search(prefs.getString("Event_Semester_Selection", null), null));
                }

                eventDatabase.close();

                eventAdapter.notifyDataSetChanged();
            }
        });

        MenuItemCompat.setOnActionExpandListener(searchItem, new MenuItemCompat.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                return true;
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                // Ursprüngliche Liste wiederherstellen
                reloadEvents();

                return true;
            }
        });

        this.menu = menu;

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // The hardware search key toggles the search view instead of starting the default search.
        if (keyCode == KeyEvent.KEYCODE_SEARCH) {
            onSearchRequested();
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case android.R.id.home:
                // Schließen der Activity
                finish();

                break;

            case R.id.action_semester:
                AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AppThemeDialogWindowTitle);
                builder.setTitle(this.getResources().getString(R.string.dialog_title_select_semester));
                // Row 0 is always pre-selected, whatever semester is currently saved.
                builder.setSingleChoiceItems(semesterAdapter, 0, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        eventDatabase.open();
                        // Row 0 clears the saved semester. Any other row picks semesters[which -
                        // 1]; for example, row 2 saves and filters by the second semester.
                        if (which == 0)
                        {
                            eventAdapter.setEvents(eventDatabase.search(null, null));
                            prefs.edit().remove("Event_Semester_Selection").apply();
                        }
                        else
                        {
                            eventAdapter.setEvents(eventDatabase.search((String)semesters.get(which - 1), null));
                            prefs.edit().putString("Event_Semester_Selection", (String)semesters.get(which - 1)).apply();
                        }

                        eventDatabase.close();

                        eventAdapter.notifyDataSetChanged();

                        // Dismissed by hand because a single-choice list does not close the dialog
                        // on a click.
                        semesterDialog.dismiss();
                    }
                });

                // Create the AlertDialog object and show it
                semesterDialog = builder.show();

                break;
            default:
                break;
        }

        // Reports every item as handled, including ids that neither case matches.
        return true;
    }

    class SemesterFilterAdapter extends BaseAdapter {
        final LayoutInflater inflater;

        public SemesterFilterAdapter(Context context) {
            inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            // One extra row for the "all" entry; for example, 3 semesters give 4 rows.
            return semesters.size() + 1;
        }

        @Override
        public Object getItem(int position) {
            // Returns no item object; the dialog's click listener works only from the row index.
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Inflates a cell only when there is no recycled view to reuse.
            if (convertView == null)
                convertView = inflater.inflate(R.layout.semester_filter_cell, null);

            TextView textView = convertView.findViewById(R.id.textView);
            if (position == 0)
                textView.setText(getResources().getString(R.string.show_all_semester));
            else
                textView.setText((String)semesters.get(position - 1));

            return convertView;
        }
    }

    /**
     *  Fügt den Empfänger erneut hinzu
     */
    @Override
    public void onResume()
    {
        super.onResume();

        // The same receiver is registered once for each action; the single unregister call in
        // onPause removes it for both.
        LocalBroadcastManager.getInstance(this).registerReceiver(resultReceiver, new IntentFilter("GETEVENTS"));
        LocalBroadcastManager.getInstance(this).registerReceiver(resultReceiver, new IntentFilter("LOGINCHECK"));
        // A refresh still running when this screen paused has lost its result, so it is sent
        // again.
        if (refreshing) {
            // Reset first so that the guard in onRefresh lets the repeated request through.
            refreshing = false;
            onRefresh();
        }
    }

    @Override
    public boolean onSearchRequested() {
        // Toggles the search action view: collapses it if it is open, otherwise expands it.
        MenuItem searchItem = menu.findItem(R.id.action_search);

        if (MenuItemCompat.isActionViewExpanded(searchItem)) {
            MenuItemCompat.collapseActionView(searchItem);
        }else{
            MenuItemCompat.expandActionView(searchItem);
        }
        return true;
    }

    @Override
    public void onPause()
    {
        super.onPause();

        // Broadcasts sent while the screen is paused are not received.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(resultReceiver);
    }

    /**
     *   Startet bei Bedarf das Laden der Veranstaltungen.
     */
    @Override
    public void onStart()
    {
        super.onStart();

        // Daten neu laden, wenn diese älter als 12 Stunden sind
        if (System.currentTimeMillis() - prefs.getLong("Event_Last_Update", 0) >= 12 * 60 * 60 * 1000)
        {
            // Waits 500 ms before calling onRefresh, which by then runs after onResume has
            // registered the receiver.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    onRefresh();
                }
            }, 500);
        }
    }

}
