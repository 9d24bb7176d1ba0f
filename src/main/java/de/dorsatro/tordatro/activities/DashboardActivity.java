/*
 * Builds the home screen as a list of sections in a user-adjustable order, shows unread or today
 * counts as badges, and starts background fetches when a section's data is stale. onCreate reads
 * the saved order, keeps a reference to each known section and creates local stores only for the
 * sections that are present. Each onResume first checks credentials, accepted terms and pending
 * password changes, and any of these can redirect and return early. Otherwise it registers
 * requestReceiver, refreshes badges, sends the stale requests and follows a deep link. The
 * receiver updates badges when those requests broadcast their results, and onPause unregisters it
 * again.
 */
package de.dorsatro.tordatro.activities;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.widget.ListView;
import android.widget.Toast;

import de.dorsatro.tordatro.R;
import de.dorsatro.tordatro.models.Event;
import de.dorsatro.tordatro.models.HasPermissionResult;
import de.dorsatro.tordatro.utils.ModalPasswordDialog;
import de.dorsatro.tordatro.widget.TordaTroWidgetProvider;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import ui.campus.adapters.DashboardAdapter;

import app.database.AppointmentDao;
import app.database.EventDao;
import app.database.MessageStore;
import app.database.NewsItemDao;

import app.tordatro.core.AppointmentSyncRequest;
import app.tordatro.core.TordaTroException;
import app.tordatro.core.CanteenFetchTask;
import app.tordatro.core.EventDetailsLoader;
import app.tordatro.core.EventListLoader;
import app.tordatro.core.ExamsRequest;
import app.tordatro.core.GetMessagesRequest;
import app.tordatro.core.MiscellaneousDataTask;
import app.tordatro.core.NewsFeedTask;
import app.tordatro.core.LocalPreferences;

import app.session.BackgroundUpdateReceiver;
import app.session.DashboardItem;
import app.session.DeviceBootReceiver;
import app.session.DiagnosticLog;
import app.session.DocumentRepository;
import app.session.LoadMode;
import app.session.ResourceChecks;
import app.session.RightsService;

import app.flags.SessionState;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

/**
 * The dashboard screen: one list item per section, with badges and fetches driven by the section
 * fields below.
 */
public class DashboardActivity extends Activity {

	/*---------- Members ----------*/

	private ListView listView;
    private DashboardAdapter adapter;

    /**
     * Each section field stays null unless its id appears in the order returned by
     * loadButtonOrder; onResume skips all work for a section whose field is null.
     */
    private DashboardItem appointmentsSection = null;
	private DashboardItem messagesSection = null;
	private DashboardItem newsSection = null;
	private DashboardItem eventsSection = null;
	private DashboardItem examsSection = null;
	private DashboardItem lunchSection = null;
	private DashboardItem miscellaneousSection = null;
	private DashboardItem identityCardSection = null;

	/**
	 * eventsLoader is created in onCreate whatever the sections are, while the other three stores
	 * are only created when their section exists.
	 */
	private EventDao eventsLoader;
	private AppointmentDao appointmentsLoader;
	private MessageStore messagesLoader;
	private NewsItemDao newsLoader;

	private SharedPreferences preferences;

	/**
	 * Deep link taken from the launching intent in onCreate; openDeepLink follows it once and then
	 * clears it.
	 */
	private String link;

	/**
	 * Receives the results of the five request actions registered in onResume; the "success" and
	 * "requestType" extras decide which branch runs.
	 */
	private BroadcastReceiver requestReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent data) {
			boolean success = data.getBooleanExtra("success", false);

			if (success) {
				switch (data.getStringExtra("requestType")) {
					case "NEWS":
						// This stamp is what onResume compares against its one-hour window before
						// sending another news request.
						DashboardActivity.this.preferences.edit().putLong("NewsItem_Last_Update", System.currentTimeMillis()).apply();
						DashboardActivity.this.newsLoader.open();
						DashboardActivity.this.newsSection.badgeCount = DashboardActivity.this.newsLoader.countUnread();
						DashboardActivity.this.newsLoader.close();
						break;

					case "GETEVENTS":
						DashboardActivity.this.eventsLoader.open();
						// Reads every stored event with no filters and sends one detail request
						// per event, so a single list result fans out into as many requests as
						// there are events.
						ArrayList<Event> events = DashboardActivity.this.eventsLoader.search(null, null);

						for (Event event : events) {
							(new EventDetailsLoader(event.eventId)).send();
						}

						DashboardActivity.this.eventsLoader.close();
						break;

					case "GETAPPOINTMENTS":
						DashboardActivity.this.appointmentsLoader.open();
						DashboardActivity.this.appointmentsSection.badgeCount = DashboardActivity.this.appointmentsLoader.countToday();
						DashboardActivity.this.appointmentsLoader.close();
						break;

					case "GETMESSAGES":
						DashboardActivity.this.messagesLoader.open();
						DashboardActivity.this.messagesSection.badgeCount = DashboardActivity.this.messagesLoader.countUnread();
						DashboardActivity.this.messagesLoader.close();
						break;
				}

				// Runs after every success, including a requestType that matches no case, so
				// changed badge counts become visible.
				DashboardActivity.this.adapter.notifyDataSetChanged();
			} else if (data.getStringExtra("requestType").equals("LOGINCHECK") ||
					data.getStringExtra("requestType").equals("GETAPPOINTMENTS") ||
					data.getStringExtra("requestType").equals("GETMESSAGES") ||
					data.getStringExtra("requestType").equals("GETEVENTS")) {

				// Only these four request types show an error; a failed NEWS request, or any other
				// type, is passed over without feedback.
				String error = data.getStringExtra("errorMessage");
				TordaTroException.ErrorType code = (TordaTroException.ErrorType) data.getSerializableExtra("errorCode");

				// Password errors open the modal password dialog with the server's message; any
				// other error code shows that message as a long toast.
				switch (code) {
					case ReenterPassword:
					case RequirePasswordChange:
						Intent modalPasswordDialog = new Intent(DashboardActivity.this.getApplicationContext(), ModalPasswordDialog.class);
						modalPasswordDialog.putExtra("message", error);
						DashboardActivity.this.startActivity(modalPasswordDialog);
						break;

					default:
						Toast.makeText(DashboardActivity.this.getApplicationContext(), error, Toast.LENGTH_LONG).show();
						break;
				}
			}
		}
	};

	/*---------- Private functions ----------*/

	private void openDeepLink() {
		if (this.link != null && !this.link.isEmpty()) {
			String[] linkComponents = this.link.split("/");
			String target = linkComponents[2];
			String navigationPath = "";

			if (linkComponents.length >= 4) {
				navigationPath = linkComponents[3];
			}

			switch (target) {
				case "appointments":
					Intent appointmentsIntent = new Intent(this, AppointmentsActivity.class);

					appointmentsIntent.putExtra("navigationPath", navigationPath);
					this.startActivity(appointmentsIntent);
					break;

				case "messages":
					Intent messagesIntent = new Intent(this, MessagesActivity.class);

					messagesIntent.putExtra("navigationPath", navigationPath);
					this.startActivity(messagesIntent);
					break;

				case "events":
					Intent eventsIntent = new Intent(this, EventsActivity.class);

					eventsIntent.putExtra("navigationPath", navigationPath);
					this.startActivity(eventsIntent);
					break;

				case "exams":
					Intent examsIntent = new Intent(this, ExamsActivity.class);

					examsIntent.putExtra("navigationPath", navigationPath);
					this.startActivity(examsIntent);
					break;
			}

			// Cleared even when the target matched no case, so a later resume does not follow the
			// same link again.
			this.link = null;
		}
	}

	/**
	 * Merges the saved order with the ids in mainScreenIds. Saved ids keep their order, valid ids
	 * that are missing are appended, and ids that are no longer valid are dropped. The result is
	 * written back and returned. Example: saved "News,Old,Messages" with resource ids Messages,
	 * News, Exams gives News, Old, Messages, Exams, then drops Old, and is stored as
	 * "News,Messages,Exams,".
	 */
	private List loadButtonOrder() {
		String order = this.preferences.getString("dashboardButtonOrder", "");
		ArrayList givenButtons = new ArrayList();

		// An empty preference is not split, so the list starts empty and takes the resource ids in
		// their resource order.
		if (order.length() != 0) {
			// Copied into an ArrayList because the list from Arrays.asList has a fixed size, and
			// the loop below appends to it.
			givenButtons = new ArrayList(Arrays.asList(order.split(",")));
		}

		List possibleButtons = Arrays.asList(this.getResources().getStringArray(R.array.mainScreenIds));

		for (Object buttonId : possibleButtons) {
			if (!givenButtons.contains(buttonId)) {
				givenButtons.add(buttonId);
			}
		}

		List wrongButtons = new ArrayList();

		for (Object buttonId : givenButtons) {
			if (!possibleButtons.contains(buttonId)) {
				wrongButtons.add(buttonId);
			}
		}

		givenButtons.removeAll(wrongButtons);

		String newOrder = "";

		for (Object buttonId : givenButtons) {
			// Each id gets a trailing comma; String.split drops the trailing empty piece when the
			// order is read back.
			newOrder += buttonId + ",";
		}

		this.preferences.edit().putString("dashboardButtonOrder", newOrder).apply();

		return givenButtons;
	}

    /*---------- Methods ----------*/
 
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_dashboard);

		this.preferences = this.getSharedPreferences("tordaTro", Context.MODE_PRIVATE);

		// Creates one DashboardItem per id in the saved order. The switch keeps references to the
		// same objects the adapter displays, so later badge changes show up in the list. Ids
		// without a case are still listed but get no field.
		List buttons = this.loadButtonOrder();
		ArrayList<DashboardItem> sections = new ArrayList<>(buttons.size());

		for (Object buttonId : buttons) {
		    final DashboardItem menuItem = new DashboardItem(this, (String) buttonId);
		    sections.add(menuItem);

			switch ((String) buttonId) {
				case "Appointments":
					this.appointmentsSection = menuItem;
					break;

				case "Messages":
					this.messagesSection = menuItem;
					break;

				case "News":
					this.newsSection = menuItem;
					break;

				case "Events":
					this.eventsSection = menuItem;
					break;

				case "Exams":
					this.examsSection = menuItem;
					break;

				case "Lunch":
					this.lunchSection = menuItem;
					break;

				case "Miscellaneous":
					this.miscellaneousSection = menuItem;
					break;

				case "IdentityCard":
					this.identityCardSection = menuItem;
					break;
			}
		}

		// These stores exist only for sections present on the dashboard, which matches the null
		// checks in onResume that guard their use.
		if (this.appointmentsSection != null) {
			this.appointmentsLoader = new AppointmentDao(this);
		}

		if (this.messagesSection != null) {
			this.messagesLoader = new MessageStore(this);
		}

		if (this.newsSection != null) {
			this.newsLoader = new NewsItemDao(this);
		}

		this.eventsLoader = new EventDao(this);

		this.listView = this.findViewById(R.id.dashboardItems);
		this.adapter = new DashboardAdapter(this, sections);
		this.listView.setAdapter(this.adapter);

		// Only stored here; the link is followed at the end of onResume, after all redirect checks
		// have passed.
		this.link = this.getIntent().getStringExtra("link");
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The adapter holds its own receivers, which are released together with the activity.
		this.adapter.unregisterReceivers();
	}

	@Override
	public void onPause() {
		super.onPause();
		// Pairs with the registrations in onResume, so results arriving while the screen is paused
		// are not handled by this activity.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(this.requestReceiver);
	}

	@Override
	public void onResume() {
		super.onResume();

		// Both password flags are read from the same preferences and are checked after the login
		// and terms checks below.
		boolean showPasswordChangeDialog = this.preferences.getBoolean("passwordChangeRequired", false);
		boolean passwordChangeInProgress = this.preferences.getBoolean("passwordChangeInProgress", false);

		boolean hasUsername = LocalPreferences.getInstance().getValue("username").length() > 0;
		boolean hasPassword = LocalPreferences.getInstance().getValue("password").length() > 0;
		boolean hasActorType = this.preferences.getString("actorType", "").length() > 0;
		String lastAcceptedAgreements = this.preferences.getString("Last_Accepted_Agreements", "");

		// Any stored acceptance value other than this constant, including the empty default, sends
		// the user to the terms screen.
		String agreementsDate = "2019-06-18";

		// Missing credentials, a missing actor type or a requested logout redirect the user and
		// return before the receivers are registered, so nothing below runs until a later resume
		// passes.
		if (!hasUsername || !hasPassword || !hasActorType || SessionState.logoutRequested) {
			this.listView.smoothScrollToPosition(0);

			Intent intent;

			if (SessionState.logoutRequested) {
				intent = new Intent(this, LogoutActivity.class);
			} else {
				// A resource flag decides whether the first screen is server configuration or the
				// plain login.
				if (this.getResources().getBoolean(R.bool.config_show_server_configuration)) {
					intent = new Intent(this, ServerConfigurationActivity.class);
				} else {
					intent = new Intent(this, LoginActivity.class);
				}
			}

			this.startActivity(intent);
			return;
		}

		if (!lastAcceptedAgreements.equals(agreementsDate)) {
			Intent termsOfUse = new Intent(this, TermsOfUseActivity.class);
			termsOfUse.putExtra("showToolbar", true);

			this.startActivity(termsOfUse);
			return;
		}

		// A required or unfinished password change blocks the dashboard until it is handled, or the
		// user chose to keep the current password in this run. The message depends on whether a
		// stored value exists.
		if ((showPasswordChangeDialog || passwordChangeInProgress) && !SessionState.passwordChangeRequested) {
			Intent modalPasswordDialog = new Intent(this.getApplicationContext(), ModalPasswordDialog.class);
			int messageId;

			// Setups using the identity server get the "invalid after sync" text; all others get
			// the "expired" text.
			if (ResourceChecks.usesIdentityServer()) {
				messageId = R.string.passwort_invalid_after_sync;
			} else {
				messageId = R.string.passwort_expired_message;
			}

			modalPasswordDialog.putExtra("message", this.getResources().getString(messageId));
			this.startActivity(modalPasswordDialog);

			return;
		}

		// The start time is only recorded once every redirect check has passed, and is then read
		// back for the log line.
		this.preferences.edit().putLong("LastAppStart", System.currentTimeMillis()).apply();

		DiagnosticLog.infoWithDetail("DashboardActivity", "Last App Start :: " + new Date(this.preferences.getLong("LastAppStart", 0)));

		NotificationManager notificationManager = (NotificationManager) this.getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
		// Removes any notification currently shown under this id when the dashboard is reached.
		notificationManager.cancel(4711);

		// Background refresh is only checked when both the build resource and the user's
		// preference enable it.
		if (this.getResources().getBoolean(R.bool.config_background_updates) && this.preferences.getBoolean("backgroundRefreshActive", false)) {
			int intentFlags = 0;

			// From API 31 a PendingIntent must state its mutability, so the flag is added only on
			// those versions.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
				// Android 12 (S) and above
				intentFlags |= PendingIntent.FLAG_MUTABLE;
			}

			// FLAG_NO_CREATE makes this a lookup only: it returns null when no matching broadcast
			// is pending, and creates nothing.
			PendingIntent pendingIntent = PendingIntent.getBroadcast(this,
					0,
					new Intent(this, BackgroundUpdateReceiver.class),
					PendingIntent.FLAG_NO_CREATE | intentFlags);

			if (pendingIntent == null) {
				// No pending broadcast exists, so schedule the background update again

				DeviceBootReceiver.scheduleBackgroundUpdate(this);
			}
		}

		// All five actions share one receiver, which tells them apart by the requestType extra.
		LocalBroadcastManager.getInstance(this).registerReceiver(this.requestReceiver,
				new IntentFilter("LOGINCHECK"));

		LocalBroadcastManager.getInstance(this).registerReceiver(this.requestReceiver,
				new IntentFilter("GETMESSAGES"));

		LocalBroadcastManager.getInstance(this).registerReceiver(this.requestReceiver,
				new IntentFilter("GETAPPOINTMENTS"));

		LocalBroadcastManager.getInstance(this).registerReceiver(this.requestReceiver,
				new IntentFilter("GETEVENTS"));

		LocalBroadcastManager.getInstance(this).registerReceiver(this.requestReceiver,
				new IntentFilter("NEWS"));

		// The badge is first filled from the local store so the count shows at once; a new request
		// is sent only when the last update is at least 300,000 ms (five minutes) old. A missing
		// stamp defaults to 0, so a first run always requests.
		if (this.messagesSection != null) {
			this.messagesLoader.open();
			this.messagesSection.badgeCount = this.messagesLoader.countUnread();
			this.messagesLoader.close();

			if (System.currentTimeMillis() - this.preferences.getLong("Message_Last_Update", 0) >= 1000 * 60 * 5) {
				(new GetMessagesRequest()).send();
			}
		}

		if (this.appointmentsSection != null) {
			Calendar today = Calendar.getInstance();

			this.appointmentsSection.monthName = today.getDisplayName(Calendar.MONTH, Calendar.SHORT, Locale.getDefault());
			// %02d pads the day to two digits, so the 7th shows as "07"; the config flag below
			// blanks both the month and the day.
			this.appointmentsSection.dayOfMonth = String.format("%02d", today.get(Calendar.DAY_OF_MONTH));

			if (this.getResources().getBoolean(R.bool.config_no_day_of_week)) {
				this.appointmentsSection.monthName = "";
				this.appointmentsSection.dayOfMonth = "";
			}

			this.appointmentsLoader.open();
			this.appointmentsSection.badgeCount = this.appointmentsLoader.countToday();
			this.appointmentsLoader.close();

			// 1000 * 60 * 60 * 12 is 43,200,000 ms (twelve hours), which still fits in an int.
			if (System.currentTimeMillis() - this.preferences.getLong("Appointment_Last_Update", 0) >= 1000 * 60 * 60 * 12) {
				(new AppointmentSyncRequest()).send();
			}
		}

		// Events, exams, miscellaneous data and lunch only trigger refreshes here; none of them
		// sets a badge in this method.
		if (this.eventsSection != null && System.currentTimeMillis() - this.preferences.getLong("Event_Last_Update", 0) >= 1000 * 60 * 60 * 12) {
			(new EventListLoader()).send();
		}

		if (this.examsSection != null && System.currentTimeMillis() - this.preferences.getLong("Exam_Last_Update", 0) >= 1000 * 60 * 60 * 12) {
			(new ExamsRequest()).send();
		}

		if (this.miscellaneousSection != null && System.currentTimeMillis() - this.preferences.getLong("Miscellaneous_Last_Update", 0) >= 1000 * 60 * 60 * 12) {
			(new MiscellaneousDataTask()).execute(this);
		}

		if (this.lunchSection != null && System.currentTimeMillis() - this.preferences.getLong("Canteen_Last_Update", 0) >= 1000 * 60 * 60 * 12) {
			(new CanteenFetchTask()).execute(this);
		}

		if (this.newsSection != null) {
			this.newsLoader.open();
			this.newsSection.badgeCount = this.newsLoader.countUnread();
			this.newsLoader.close();

			// News uses a one-hour window (3,600,000 ms), shorter than the twelve hours used by
			// most other sections.
			if (System.currentTimeMillis() - this.preferences.getLong("NewsItem_Last_Update", 0) >= 1000 * 60 * 60) {
				(new NewsFeedTask()).execute(true, this);
			}
		}

		if (this.identityCardSection != null) {
			if (System.currentTimeMillis() - this.preferences.getLong("IdentityCards_Permissions_Last_Update", 0L) >= 1000 * 60 * 60 * 12) {
				// Two permission checks run in a chain: the second starts inside the first one's
				// callback whatever its outcome. Each check stores its own flag on success, but
				// the shared timestamp is only set when both succeed, so any failure causes a
				// retry on the next resume.
				RightsService.getInstance().checkGlobalSetting("P_VIEWSTUD", (result, error) -> {
					HasPermissionResult permissionResult = (HasPermissionResult) result;

					if (error == null && permissionResult != null) {
						DashboardActivity.this.preferences.edit().putBoolean("Permission_ViewStudentId", permissionResult.Allow).apply();
					}

					RightsService.getInstance().checkGlobalSetting("P_VIEWPTT", (innerResult, innerError) -> {
						HasPermissionResult innerPermissionResult = (HasPermissionResult) innerResult;

						if (innerError == null && innerPermissionResult != null) {
							DashboardActivity.this.preferences.edit().putBoolean("Permission_ViewTransportTicket", innerPermissionResult.Allow).apply();
						}

						if (error == null && innerError == null) {
							DashboardActivity.this.preferences.edit().putLong("IdentityCards_Permissions_Last_Update", System.currentTimeMillis()).apply();
						}
					});
				});
			}

			// The identity card and the QR code both write the same timestamp, so a success of
			// either one is enough to hold off both for twelve hours.
			if (System.currentTimeMillis() - this.preferences.getLong("IdentityCard_Last_Update", 0) >= 1000 * 60 * 60 * 12) {
				DocumentRepository.getInstance().loadIdentityCard((result, error) -> {
					if (error != null) {
						DiagnosticLog.errorWithDetail("IdentityCard", "Unable to load image 'StudentIdentityCard'. Error: " + error);
					} else {
						DashboardActivity.this.preferences.edit().putLong("IdentityCard_Last_Update", System.currentTimeMillis()).apply();
					}
				}, LoadMode.LoadFromCacheAndUpdateIfNeeded);

				DocumentRepository.getInstance().loadQrCode((result, error) -> {
					if (error != null) {
						DiagnosticLog.errorWithDetail("IdentityCard", "Unable to load image 'QRCode'. Error: " + error);
					} else {
						DashboardActivity.this.preferences.edit().putLong("IdentityCard_Last_Update", System.currentTimeMillis()).apply();
					}
				}, LoadMode.LoadFromCacheAndUpdateIfNeeded);
			}

			// The transport ticket is rechecked hourly, with its own timestamp separate from the
			// identity card's.
			if (System.currentTimeMillis() - this.preferences.getLong("TransportTicket_Last_Update", 0) >= 1000 * 60 * 60) {
				DocumentRepository.getInstance().loadPublicTransport((result, error) -> {
					if (error != null) {
						DiagnosticLog.errorWithDetail("IdentityCard", "Unable to load image 'TransportTicket'. Error: " + error);
					} else {
						DashboardActivity.this.preferences.edit().putLong("TransportTicket_Last_Update", System.currentTimeMillis()).apply();
					}
				}, LoadMode.LoadFromCacheAndUpdateIfNeeded);
			}
		}

		// Redraws the list after the badge and date changes above, then refreshes the widgets. The
		// deep link is followed last, so it only opens once every check has passed.
		this.adapter.notifyDataSetChanged();

		TordaTroWidgetProvider.refreshWidgets();
		this.openDeepLink();
	}
}
