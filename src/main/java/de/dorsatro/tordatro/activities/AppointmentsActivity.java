/*
 * Lists the user's appointments from the local database, either as one full list with date headers
 * or, in calendar mode, as the appointments of the day selected in a calendar view. The mode
 * spinner sets listMode and calls updateViewMode, which reuses cachedAppointments for the list or
 * calls showDay for the calendar. Every database read opens and closes AppointmentDao around it. A
 * sync starts from the pull gesture, or from onStart when the stored last update is old enough.
 * Its outcome arrives as a local broadcast that reloads the data or reports the error, asking for
 * the password again when needed. Opening search forces list mode and filters by name.
 */
package de.dorsatro.tordatro.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.MenuItemCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.tordatro.core.AppointmentSyncRequest;
import app.tordatro.core.TordaTroException;
import app.database.AppointmentDao;
import app.session.DateChangedListener;
import app.views.CalendarView;
import ui.campus.adapters.AppointmentAdapter;

import de.dorsatro.tordatro.R;
import de.dorsatro.tordatro.models.Appointment;
import de.dorsatro.tordatro.utils.ModalPasswordDialog;

import java.util.ArrayList;
import java.util.Calendar;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

/**
 * A class which represents the activity which is used to list a users
 * appointments.
 */
public class AppointmentsActivity extends AppCompatActivity implements SwipeRefreshLayout.OnRefreshListener, DateChangedListener {
	/** The adapter holding the appointments shown in the list */
	private AppointmentAdapter adapter;
	/** The appointments loaded for list mode */
	private ArrayList cachedAppointments;
	/** The repository for the appointment database */
	private AppointmentDao appointmentRepository;
	/** The shared preferences for setting preferences */
	private SharedPreferences preferences;

	/** True if the current view mode is the list. False if it is the calendar */
	private boolean listMode = true;
	/** The number of the item which is nearest from now */
	private int nearestIndex = 0;
	
	/** Used for scroll state */
	private int scrollPosition = 0;

	/** The appointments list-view */
	private ListView appointmentList;
	/** The select to switch between calendar and list mode */
	private Spinner modeSpinner;
	/** The calendar view */
	private CalendarView calendarView;

	/** The swipe refresh layout for the appointments list-view */
	private SwipeRefreshLayout swipeRefreshLayout;

	/**
	 * Stored in onCreateOptionsMenu; onSearchRequested reads it and needs the menu to exist.
	 */
	private Menu optionsMenu;

	/**
	 * Set by onRefresh and cleared only by resultReceiver, so at most one sync request is started
	 * from this screen until a result arrives.
	 */
	private boolean refreshing = false;

	/**
	 * Receives the results of the appointment sync and the login check. On
	 * success the appointments are reloaded, otherwise the error is reported.
	 */
	private BroadcastReceiver resultReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Any result, from either action, ends the refreshing state so another pull can start.
			AppointmentsActivity.this.refreshing = false;
			AppointmentsActivity.this.swipeRefreshLayout.setRefreshing(false);

			boolean success = intent.getBooleanExtra("success", false);
			if (!success) {
				final String errorMessage = intent.getStringExtra("errorMessage");
				final TordaTroException.ErrorType errorCode = (TordaTroException.ErrorType)intent.getSerializableExtra("errorCode");
				// Password errors open the modal dialog and wait for its result; every other error
				// type shows the message as a long toast.
				switch (errorCode) {
				case ReenterPassword:
				case RequirePasswordChange:
					Intent modalDialogIntent = new Intent(getApplicationContext(), ModalPasswordDialog.class);
					modalDialogIntent.putExtra("message", errorMessage);
					// The dialog's success code doubles as the request code, which
					// onActivityResult matches to close this screen when the dialog is cancelled.
					startActivityForResult(modalDialogIntent, ModalPasswordDialog.successResultCode);
					break;
				default:
					Toast.makeText(getApplicationContext(), errorMessage, Toast.LENGTH_LONG).show();
				}
			} else {
				reloadAppointments();
			}
		}
	};

	/**
	 * Called when the view needs to be updated for a new list of appointments
	 * (after a sync or when switching between list and calendar mode).
	 * 
	 * Firstly, it gets the list of appointments from the database. If we are in 
	 * list-mode it will update the list-view. If in calendar mode it will show
	 * the appointments for the selected day.
	 * 
	 * It then iterates through the appointments to find the one which is nearest to
	 * the current day and, in list mode, scrolls the list-view to it.
	 */
	private void reloadAppointments() {
		// Opened for these queries and closed before the adapter is notified, as every read in
		// this class does.
		this.appointmentRepository.open();

		if (this.listMode) {
			// Called with null, as applyQuery does for an empty query, and cached so list mode can
			// come back without a new query.
			this.cachedAppointments = this.appointmentRepository.searchByName(null);
			this.adapter.setAppointments(this.cachedAppointments);
		} else {
			Calendar localDate = Calendar.getInstance();
			// Midnight of the selected calendar day; set leaves the milliseconds of the current
			// time in place.
			localDate.set(this.calendarView.selectedYear, this.calendarView.selectedMonth, this.calendarView.selectedDay,
					0, 0, 0);

			this.adapter.setAppointments(this.appointmentRepository.getByDay(localDate));
		}

		// The calendar's marked dates are refreshed on every reload, in both modes.
		this.calendarView.items = this.appointmentRepository.getDistinctFromDates();
		this.appointmentRepository.close();
		this.adapter.notifyDataSetChanged();

		// Checked after the adapter was refilled, so an empty result skips the selection below.
		boolean listIsEmpty = this.adapter.getCount() <= 0;

		// Setup the local date and set its values to the start of the current day
		Calendar localDate = Calendar.getInstance();
		localDate.set(Calendar.HOUR_OF_DAY, 0);
		localDate.set(Calendar.MINUTE, 0);
		localDate.set(Calendar.SECOND, 0);
		localDate.set(Calendar.MILLISECOND, 0);

		// For each appointment, check its start date with the current date.
		// If it has already passed, set it as the nearestIndex.
		// If it has not, we exit the loop as we have the nearest appointment.
		this.nearestIndex = 0;
		for (int i = 0; i < this.adapter.getCount(); i++) {
			Appointment item = this.adapter.getItem(i);

			if (item.fromDate.getTimeInMillis() > localDate.getTimeInMillis()) {
				break;
			}

			// Example: take three items starting yesterday, today at 9:00 and tomorrow. At i=0 the
			// index is stored as 0, and the increment below makes it 1. At i=1 the 9:00 start lies
			// after midnight, so the loop breaks and nearestIndex 1 selects today's item.
			this.nearestIndex = i;

			if (this.adapter.getCount() >= this.nearestIndex + 1) {
				this.nearestIndex++;
			}
		}

		// In list mode, select the appointment closest to the current day
		if (this.listMode && !listIsEmpty) {
			// Calendar mode lists a single day, so the index is only applied in list mode.
			this.appointmentList.setSelection(this.nearestIndex);
			// Saved so switching back from calendar mode returns to this item.
			this.scrollPosition = this.nearestIndex;
		}
	}

	/**
	 * This method updates the view based on whether list mode or calendar mode
	 * has been selected, hiding elements and showing elements depending on the
	 * mode.
	 */
	private void updateViewMode() {
		if (this.listMode) {
			this.calendarView.setVisibility(View.GONE);
			this.adapter.setShowDateHeaders(true);

			// An empty cache triggers a reload, which also refills it.
			if (this.cachedAppointments.size() > 0) {
				this.adapter.setAppointments(this.cachedAppointments);
				this.adapter.notifyDataSetChanged();
			} else {
				reloadAppointments();
			}

			// Restore the saved scroll position
			this.appointmentList.post(new Runnable() {
				@Override
				public void run() {
					AppointmentsActivity.this.appointmentList.setSelection(AppointmentsActivity.this.scrollPosition);
				}
			});
		} else {
			// Captured before the list is replaced by one day's appointments.
			this.scrollPosition = this.appointmentList.getFirstVisiblePosition();

			this.calendarView.setVisibility(View.VISIBLE);
			this.adapter.setShowDateHeaders(false);

			showDay(this.calendarView.selectedYear, this.calendarView.selectedMonth, this.calendarView.selectedDay);
		}
	}

	/**
	 * Show the appointments for the given date in the list and select the
	 * date in the calendar.
	 * 
	 * @param y
	 *            The year to load
	 * @param m
	 *            The month to load
	 * @param d
	 *            The day to load
	 */
	private void showDay(int y, int m, int d) {
		this.calendarView.setDate(y, m, d);

		Calendar cal = Calendar.getInstance();
		// m goes straight into Calendar.set, so it must be zero-based like Calendar months.
		cal.set(y, m, d, 0, 0, 0);

		this.appointmentRepository.open();

		// Every day query replaces the adapter data; cachedAppointments is not touched.
		this.adapter.setAppointments(this.appointmentRepository.getByDay(cal));

		this.appointmentRepository.close();
		this.adapter.notifyDataSetChanged();
	}

	/**
	 * Called by the calendar view when the selected date has changed.
	 */
	@Override
	public void onDateChanged(int y, int m, int d) {
		showDay(y, m, d);
	}

	@Override
	public void onMonthChanged(boolean forward) {
		// Do nothing
	}

	/**
	 * A callback for when the result activity finishes and a result is returned.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only a cancelled password dialog for this request closes the list; any other result
		// leaves it as it is.
		if (requestCode == ModalPasswordDialog.successResultCode && resultCode == ModalPasswordDialog.cancelResultCode) {
			finish();
		}
	}	

	/**
	 * Sets up the toolbar, the mode switch, the appointment list and the
	 * calendar view.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_appointments);

		Toolbar toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		ViewCompat.setOnApplyWindowInsetsListener(toolbar, (view, insets) -> {
			view.setPadding(0, insets.getInsets(WindowInsetsCompat.Type.systemBars()).top, 0, 0);
			return insets;
		});

		this.modeSpinner = findViewById(R.id.modeSpinner);
		ArrayList spinnerArray = new ArrayList();
		spinnerArray.add(getResources().getString(R.string.hint_shortDatetimeListSwitch));
		spinnerArray.add(getResources().getString(R.string.hint_shortDatetimeCalendarSwitch));

		ArrayAdapter arrayAdapter = new ArrayAdapter(this, R.layout.spinner_item, android.R.id.text1, spinnerArray);
		this.modeSpinner.setAdapter(arrayAdapter);
		this.modeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
				// Positions follow the order in which strings were added to spinnerArray: 0 is the
				// list, 1 is the calendar.
				if (position == 0) {
					AppointmentsActivity.this.listMode = true;
				} else if (position == 1) {
					AppointmentsActivity.this.listMode = false;
				}
				
				// listMode is updated before updateViewMode reads it.
				updateViewMode();
			}
			public void onNothingSelected(AdapterView<?> adapterView) {}
		});

		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			// In landscape the spinner is hidden, so the mode cannot be switched from it.
			this.modeSpinner.setVisibility(View.GONE);
			getSupportActionBar().setTitle(R.string.navigation_appointments);
		} else {
			this.modeSpinner.setVisibility(View.VISIBLE);
			getSupportActionBar()
					.setDisplayShowTitleEnabled(false);
		}

		// Setup adapter and repository
		this.adapter = new AppointmentAdapter(this);
		this.appointmentRepository = new AppointmentDao(this);
		// Private preferences file that holds the last update time read in onStart.
		this.preferences = getSharedPreferences("tordaTro", MODE_PRIVATE);

		this.appointmentList = findViewById(R.id.appointmentList);
		this.swipeRefreshLayout = findViewById(R.id.swipeRefreshLayout);
		this.swipeRefreshLayout.setOnRefreshListener(this);
		this.swipeRefreshLayout.setColorSchemeResources(R.color.swipe_refresh_color1, R.color.swipe_refresh_color2,
				R.color.swipe_refresh_color3, R.color.swipe_refresh_color4);
		this.appointmentList.setAdapter(this.adapter);

		this.appointmentList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Appointment a = AppointmentsActivity.this.adapter.getItem(position);

				Intent intent = new Intent(AppointmentsActivity.this, AppointmentDetailsActivity.class);
				// The tapped appointment is passed as the parcelable extra that the details screen
				// reads.
				intent.putExtra("appointment", a);

				startActivity(intent);
			}
		});

		// Add the calendar view with the dates that have appointments
		ViewGroup calHolder = findViewById(R.id.calendarholder);
		this.appointmentRepository.open();
		// The calendar starts with the dates that have appointments; reloadAppointments replaces
		// them later.
		this.calendarView = new CalendarView(this, this.appointmentRepository.getDistinctFromDates());
		this.appointmentRepository.close();
		this.calendarView.setDateChangedListener(this);
		calHolder.addView(this.calendarView);

		// Populate the view
		reloadAppointments();
		// reloadAppointments runs first so cachedAppointments is set before updateViewMode checks
		// its size.
		updateViewMode();

		String navigationPath = getIntent().getStringExtra("navigationPath");
		// A non-empty navigation path is looked up as an appointment id and, when found, opens its
		// details straight away; an unknown id is ignored.
		if (navigationPath != null && navigationPath.length() > 0) {
			this.appointmentRepository.open();
			Appointment a = this.appointmentRepository.getByAppointmentId(navigationPath);
			this.appointmentRepository.close();

			if (a != null) {
				Intent intent = new Intent(this, AppointmentDetailsActivity.class);
				intent.putExtra("appointment", a);
				startActivity(intent);
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_appointments, menu);
		MenuItem searchItem = menu.findItem(R.id.item_search);
		SearchView searchView = (SearchView) MenuItemCompat.getActionView(searchItem);
		searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
			@Override
			public boolean onQueryTextChange(String query) {
				return applyQuery(query);
			}

			@Override
			public boolean onQueryTextSubmit(String query) {
				return applyQuery(query);
			}

			// Both query callbacks above route here. An empty query restores the full list, and
			// the result is never written to cachedAppointments.
			private boolean applyQuery(String query) {
				AppointmentsActivity.this.appointmentRepository.open();
				if (query.length() > 0){
					AppointmentsActivity.this.adapter.setAppointments(AppointmentsActivity.this.appointmentRepository.searchByName(query));
				} else {
					AppointmentsActivity.this.adapter.setAppointments(AppointmentsActivity.this.appointmentRepository.searchByName(null));
				}
				AppointmentsActivity.this.appointmentRepository.close();
				AppointmentsActivity.this.adapter.notifyDataSetChanged();

				return true;
			}
		});

		MenuItemCompat.setOnActionExpandListener(searchItem, new MenuItemCompat.OnActionExpandListener() {
			@Override
			public boolean onMenuItemActionCollapse(MenuItem item) {
				// Collapsing search replaces the filtered result with a full reload.
				reloadAppointments();
				return true;
			}

			@Override
			public boolean onMenuItemActionExpand(MenuItem item) {
				// Search works on the list, so expanding it selects the spinner's list entry and
				// forces list mode.
				AppointmentsActivity.this.modeSpinner.setSelection(0);
				AppointmentsActivity.this.listMode = true;
				updateViewMode();
				return true;
			}
		});

		this.optionsMenu = menu;

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_SEARCH:
			// The hardware search key is routed to onSearchRequested and consumed.
			onSearchRequested();
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.item_today:
			if (this.listMode) {
				// Jumps to the index computed by the last reload, the first item starting after
				// midnight today.
				this.appointmentList.setSelection(this.nearestIndex);
			} else {
				Calendar cal = Calendar.getInstance();
				// Calendar mode moves both the calendar and the list to the current day.
				showDay(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
			}
			break;
		case android.R.id.home:
			finish();
			break;
		}
		return true;
	}

	@Override
	public void onPause() {
		super.onPause();

		// Paired with onResume, so results are only received while this screen is in the
		// foreground.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(this.resultReceiver);
	}

	@Override
	public void onResume() {
		super.onResume();

		// One receiver serves both actions and reads the same success, errorMessage and errorCode
		// extras from each.
		LocalBroadcastManager.getInstance(this).registerReceiver(resultReceiver,
				new IntentFilter("GETAPPOINTMENTS"));
		LocalBroadcastManager.getInstance(this).registerReceiver(resultReceiver,
				new IntentFilter("LOGINCHECK"));
		// A refresh still running when this screen paused has lost its result, so it is sent
		// again.
		if (this.refreshing) {
			this.refreshing = false;
			this.onRefresh();
		}
	}

	@Override
	public boolean onSearchRequested() {
		// Needs optionsMenu, which is null until onCreateOptionsMenu has run.
		MenuItem searchItem = this.optionsMenu.findItem(R.id.item_search);

		if (MenuItemCompat.isActionViewExpanded(searchItem)) {
			MenuItemCompat.collapseActionView(searchItem);
		} else {
			MenuItemCompat.expandActionView(searchItem);
		}

		return true;
	}

	@Override
	public void onStart() {
		super.onStart();
		// Defaults to 0 when no sync time was stored, so the difference below is huge and a first
		// start always syncs.
		long lastUpdateTime = this.preferences.getLong("Appointment_Last_Update", 0L);

		// Sync again if the last update is at least 12 hours old
		long updateInterval = System.currentTimeMillis() - lastUpdateTime;
		if (updateInterval >= 43200000L) {
			// Runs half a second later on a handler for the current thread, through the same
			// guarded onRefresh as the gesture.
			new Handler().postDelayed(new Runnable() {
				public void run() {
					onRefresh();
				}
			}, 500L);
		}
	}

	/**
	 * Starts a sync of the appointments unless one is already running.
	 * Called by the refresh gesture.
	 */
	@Override
	public void onRefresh() {
		if (this.refreshing) {
			// another refresh is still in progress
			return;
		}

		this.refreshing = true;
		this.swipeRefreshLayout.setRefreshing(true);
		// refreshing stays true until resultReceiver gets a broadcast or onResume sends it again.
		new AppointmentSyncRequest().send();
	}
}
