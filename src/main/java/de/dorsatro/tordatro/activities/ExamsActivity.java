/*
 * Shows the stored exams in a list that can be filtered by a saved semester choice or by a search
 * term, and opens a detail screen for a tapped exam or for the exam named by a "navigationPath"
 * intent extra. Every read goes through ExamStore, opened just before the query and closed right
 * after it. A swipe, or a start more than 12 hours after the stored "Exam_Last_Update" time, sends
 * an ExamsRequest. Its outcome comes back as a local broadcast that either reloads the list or
 * reports an error. The loading flag keeps at most one request pending.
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

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.MenuItemCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.tordatro.core.TordaTroException;
import app.tordatro.core.ExamsRequest;
import app.database.ExamStore;
import ui.campus.adapters.ExamAdapter;

import de.dorsatro.tordatro.R;
import de.dorsatro.tordatro.models.Exam;
import de.dorsatro.tordatro.utils.ModalPasswordDialog;

import java.util.ArrayList;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public class ExamsActivity extends androidx.appcompat.app.AppCompatActivity implements SwipeRefreshLayout.OnRefreshListener {

    private Menu optionsMenu;
    private SwipeRefreshLayout refreshLayout;
    private ExamAdapter examListAdapter;
    /**
     * Backs the semester dialog; its rows are one "all semesters" entry followed by the names in
     * the semesters list.
     */
    private SemesterAdapter semesterAdapter;
    private ExamStore examStore;
    private SharedPreferences prefs;
    /**
     * Kept so the dialog's click listener can dismiss the dialog once a row has been chosen.
     */
    private androidx.appcompat.app.AlertDialog semesterDialog = null;
    /**
     * Semester names read by the last reloadExams call. Row i of the semester dialog (i ≥ 1) maps
     * to element i - 1.
     */
    private ArrayList semesters = new ArrayList();

    /**
     * Set when a request is sent and cleared by the broadcast receiver, so further swipes while a
     * request is pending are ignored.
     */
    private boolean loading = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_exams);

        // Set up toolbar and actionbar
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.menuheading_exams);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Pads the toolbar's top by the system-bar inset so the title sits below the status bar.
        ViewCompat.setOnApplyWindowInsetsListener(toolbar, (v, insets) -> {
            v.setPadding(0,
                    insets.getInsets(WindowInsetsCompat.Type.systemBars()).top,
                    0, 0);
            return insets;
        });

        // Set up ListView with Adapter
        examListAdapter = new ExamAdapter(this);
        semesterAdapter = new SemesterAdapter(this);

        ListView listView = findViewById(R.id.list);
        refreshLayout = findViewById(R.id.examsRefreshLayout);

        prefs = getSharedPreferences("tordaTro", Context.MODE_PRIVATE);

        refreshLayout.setOnRefreshListener(this);
        refreshLayout.setColorSchemeResources(
                2131100438, 2131100439,
                2131100444, 2131100445);

        listView.setAdapter(examListAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {

                Intent showExamDetails = new Intent(ExamsActivity.this, ExamDetailsActivity.class);
                showExamDetails.putExtra("exam", examListAdapter.getItem(position));
                startActivity(showExamDetails);
            }
        });

        examStore = new ExamStore(this);
        // Fills the list before any navigationPath is handled, so the list is already loaded
        // behind the detail screen.
        this.reloadExams();

        // Open a specific exam if a navigation path was passed
        String startWithPath = this.getIntent().getStringExtra("navigationPath");

        if (startWithPath != null && startWithPath.length() > 0) {
            // The store is opened again here because reloadExams closed it. The lookup only opens
            // a detail screen when an exam matches the path.
            this.examStore.open();

            Exam specificExam = this.examStore.getExam(startWithPath);

            this.examStore.close();

            if (specificExam != null) {
                Intent showExamDetails = new Intent(ExamsActivity.this, ExamDetailsActivity.class);
                showExamDetails.putExtra("exam", specificExam);
                startActivity(showExamDetails);
            }
        }

    }

    // Reload the list of exams.
    private void reloadExams() {
        examStore.open();
        // A missing "Exam_Semester_Selection" preference yields null, the same value the "all
        // semesters" choice passes, so the unfiltered list is loaded.
        examListAdapter.setExams(examStore.getExams(prefs.getString("Exam_Semester_Selection", null), null));

        // Read before close() so the semester dialog sees the names matching the list just loaded.
        semesters = examStore.getSemesterNames();

        examStore.close();
        // Refreshes the ListView only after the adapter holds the new exams.
        examListAdapter.notifyDataSetChanged();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.exams_options, menu);

        MenuItem searchItem = menu.findItem(R.id.action_search);

        SearchView searchView = (SearchView) MenuItemCompat.getActionView(searchItem);

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextChange(String newText) {
                filterExams(newText);
                return true;
            }

            @Override
            public boolean onQueryTextSubmit(String query) {
                filterExams(query);
                return true;
            }

            // Update the list of exams to match a given search term.
            private void filterExams(String searchTerm) {
                examStore.open();
                // A non-empty term searches across all semesters and ignores the saved semester.
                // Clearing the term goes back to the saved semester filter.
                if (searchTerm.length() > 0) {
                    examListAdapter.setExams(examStore.getExams(null, searchTerm));
                } else {
                    examListAdapter.setExams(examStore.getExams(prefs.getString("Exam_Semester_Selection", null), null));
                }
                examStore.close();
                examListAdapter.notifyDataSetChanged();
            }
        });

        // Collapsing the search view calls reloadExams, so the saved semester filter returns after
        // a search.
        MenuItemCompat.setOnActionExpandListener(searchItem, new MenuItemCompat.OnActionExpandListener() {

            // Called when SearchView is collapsed
            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                reloadExams();
                return true;
            }

            // Called when SearchView is expanded
            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                return true;
            }
        });

        // Kept so onSearchRequested can find the search item later.
        optionsMenu = menu;

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            // The hardware search key toggles the search view through onSearchRequested.
            case KeyEvent.KEYCODE_SEARCH:
                onSearchRequested();
                return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onSearchRequested() {

        // Expands the search item when it is collapsed and collapses it when it is expanded, so
        // repeated requests alternate.
        MenuItem searchItem = optionsMenu.findItem(R.id.action_search);

        if (MenuItemCompat.isActionViewExpanded(searchItem)) {
            MenuItemCompat.collapseActionView(searchItem);
        } else {
            MenuItemCompat.expandActionView(searchItem);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case R.id.action_examsemester:
                androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(this, R.style.AppCompatAlertDialogStyle);
                builder.setTitle(getResources().getString(R.string.dialog_select_semester));

                // Row 0 is the "all semesters" entry built by SemesterAdapter. The other rows are
                // semester names shifted by one.
                builder.setSingleChoiceItems(semesterAdapter, 0, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int index) {
                        examStore.open();

                        // Choosing "all" loads every exam and removes the saved choice, so
                        // reloadExams also falls back to the full list.
                        if (index == 0) {
                            examListAdapter.setExams(examStore.getExams(null, null));
                            prefs.edit().remove("Exam_Semester_Selection").apply();
                        } else {
                            // With two semester names loaded, tapping row 2 reads
                            // semesters.get(1), loads that semester's exams and saves the name for
                            // later reloads.
                            examListAdapter.setExams(examStore.getExams((String) semesters.get(index - 1), null));
                            prefs.edit().putString("Exam_Semester_Selection", (String) semesters.get(index - 1)).apply();
                        }
                        examStore.close();
                        examListAdapter.notifyDataSetChanged();
                        semesterDialog.dismiss();
                    }
                });

                // show() returns the dialog, and it is stored so the click listener above can
                // dismiss it.
                semesterDialog = builder.show();

                break;

            case android.R.id.home:
                finish();

                break;
        }

        return true;
    }

    class SemesterAdapter extends BaseAdapter {
        final LayoutInflater inflater;

        public SemesterAdapter(Context context) {

            inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            // Adds one row for the leading "all semesters" entry.
            return semesters.size()+1;
        }

        @Override
        public Object getItem(int position) {
            // Returns no items: getView reads labels straight from semesters, and the dialog's
            // listener works only with the row index.
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {

            if (view == null) {
                // Inflates a row only when no recycled view is passed in. Otherwise the given view
                // is relabelled.
                view = inflater.inflate(R.layout.dialog_list_item, null);
            }

            TextView labelField = view.findViewById(R.id.label);

            if (position == 0) {
                labelField.setText(getResources().getString(R.string.common_all_semesters));
            } else {
                labelField.setText((CharSequence) semesters.get(position - 1));
            }

            return view;

        }
    }

    @Override
    public void onStart() {
        super.onStart();

        long lastPrefsUpdate = prefs.getLong("Exam_Last_Update", 0);

        // Twelve hours is 43,200,000 ms. With no timestamp stored, the default of 0 makes the
        // difference far larger, so a refresh is scheduled.
        if ((System.currentTimeMillis() - lastPrefsUpdate) >= 12 * 60 * 60 * 1000) {
            // Refresh 0.5 seconds after activity start-up
            (new Handler()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    onRefresh();
                }
            }, 500);
        }
    }

    @Override
    public void onRefresh() {
        // Ignores a refresh while one is pending. The spinner is stopped by resultReceiver.
        if (!loading) {
            loading = true;
            refreshLayout.setRefreshing(true);

            (new ExamsRequest()).send();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent result) {

        // The password dialog is started with successResultCode as its request code. If it returns
        // cancelResultCode, this screen closes.
        if (requestCode == ModalPasswordDialog.successResultCode && resultCode == ModalPasswordDialog.cancelResultCode) {
            finish();
        }
    }

    /**
     * Handles the outcome broadcast of ExamsRequest, and of login checks, registered under the
     * "GETEXAMS" and "LOGINCHECK" actions.
     */
    private BroadcastReceiver resultReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            // Clears the pending state first, whatever the outcome, so a new refresh is possible.
            loading = false;
            refreshLayout.setRefreshing(false);

            if (intent.getBooleanExtra("success", false)) { // If successful

                reloadExams();

            } else { // If failed

                String message = intent.getStringExtra("errorMessage");
                // The error type decides between asking for the password again and showing the
                // message as a toast.
                TordaTroException.ErrorType errorCode = (TordaTroException.ErrorType)intent.getSerializableExtra("errorCode");

                switch (errorCode) {

                    case ReenterPassword:
                    case RequirePasswordChange:

                        Intent modal = new Intent(getApplicationContext(), ModalPasswordDialog.class);
                        modal.putExtra("message", message);
                        // Started for a result so onActivityResult can close this screen if the
                        // user cancels the password dialog.
                        startActivityForResult(modal, ModalPasswordDialog.successResultCode);

                        break;

                    default:
                        Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
                        break;
                }
            }
        }
    };

    @Override
    public void onPause() {
        super.onPause();
        // Unregistering removes both filter registrations made in onResume. Broadcasts sent while
        // paused are not delivered here.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(resultReceiver);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The same receiver is registered twice, once per action, so both actions reach onReceive.
        LocalBroadcastManager.getInstance(this).registerReceiver(resultReceiver, new IntentFilter("GETEXAMS"));
        LocalBroadcastManager.getInstance(this).registerReceiver(resultReceiver, new IntentFilter("LOGINCHECK"));
        // A refresh still running when this screen paused has lost its result, so it is sent
        // again.
        if (loading) {
            // Cleared first because onRefresh sends nothing while loading is set.
            loading = false;
            onRefresh();
        }
    }
}
