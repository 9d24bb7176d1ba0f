/*
 * Drives the appointment screens against the server that StandInTest starts. Each test signs in
 * and waits for the first sync, then covers one area: the list with date headers and search, the
 * month calendar, pull-to-refresh and its errors, a demanded password change, details, the map, or
 * the home-screen widget and its settings. Helpers open the list, read texts and names from
 * adapters and compute days relative to now. The WidgetService shadow records which widgets are
 * told their data changed. placeWidget binds the widget's row factory, which removeWidget destroys
 * after each test.
 */
package de.dorsatro.tordatro.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.internal.widget.IRemoteViewsFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;

import de.dorsatro.tordatro.R;
import de.dorsatro.tordatro.StandInTest;
import de.dorsatro.tordatro.models.Appointment;
import de.dorsatro.tordatro.utils.ModalPasswordDialog;
import de.dorsatro.tordatro.widget.AppointmentWidgetService;
import de.dorsatro.tordatro.widget.TordaTroWidgetProvider;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowToast;

import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicReference;

import app.database.AppointmentDao;
import app.session.DateTuple;
import stubhost.AppHost;

/** Appointments (issue 6): list, calendar, refresh, details, map and the home-screen widget. */
public class AppointmentsTest extends StandInTest {

    /** Signs in, waits for the dashboard's first sync of the appointments and taps their tile. */
    private AppointmentsActivity openAppointments() throws Exception {
        Activity dashboard = signIn("student");
        // Appointment_Last_Update turns positive once the dashboard's sync has stored
        // appointments, so the list opens with data already present.
        AppHost.waitFor(() -> prefs.getLong("Appointment_Last_Update", 0) > 0);
        tapTile(dashboard, R.string.dashboard_title_appointments);
        // The tile tap only records a started intent, and Robolectric does not launch it by
        // itself, so the activity is built from the intent that AppHost returns.
        return Robolectric.buildActivity(AppointmentsActivity.class, AppHost.nextStarted(AppointmentsActivity.class)).setup().get();
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /**
     * Names are read in adapter order, so any filter currently applied to the adapter is
     * reflected.
     */
    private static List<String> names(ListView list) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            names.add(((Appointment) list.getAdapter().getItem(i)).name);
        }
        return names;
    }

    /**
     * Offsets move whole calendar days and keep the current time of day, crossing month and year
     * ends as needed.
     */
    private static Calendar day(int offset) {
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_MONTH, offset);
        return day;
    }

    @Test
    public void listOpensAtTodayUnderDateHeadersAndSearchesByName() throws Exception {
        AppointmentsActivity activity = openAppointments();
        ListView list = activity.findViewById(R.id.appointmentList);

        // The signed-in student's stored data yields nine list entries when no search is active.
        assertEquals(9, list.getAdapter().getCount());
        // yesterday's lecture comes first; the list opens at the first appointment after midnight
        assertEquals("T1001", ((Appointment) list.getAdapter().getItem(1)).appointment_id);
        // Position 1 is selected rather than 0 because item 0 is yesterday's lecture.
        assertEquals(1, list.getSelectedItemPosition());
        String header = new SimpleDateFormat("EEEE, d. MMMM", Locale.getDefault()).format(day(0).getTime());
        View first = list.getAdapter().getView(1, null, list);
        // Only the first appointment of a day shows the day header, so the next item on the same
        // day has it GONE.
        assertEquals(View.VISIBLE, first.findViewById(R.id.dayHeader).getVisibility());
        assertEquals(header, text(first, R.id.date));
        assertEquals(View.GONE, list.getAdapter().getView(2, null, list).findViewById(R.id.dayHeader).getVisibility());

        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        // Scrolling away first makes the Today action's effect visible; the selection change is
        // applied later, which is why the result is awaited.
        list.setSelection(6);
        toolbar.getMenu().performIdentifierAction(R.id.item_today, 0);
        AppHost.waitFor(() -> list.getSelectedItemPosition() == 1);

        toolbar.getMenu().findItem(R.id.item_search).expandActionView();
        ((SearchView) toolbar.getMenu().findItem(R.id.item_search).getActionView()).setQuery("databases", false);
        // The search matches names without regard to case: the lowercase query finds the three
        // capitalised database entries.
        assertEquals(List.of("Databases", "Databases, lab", "Databases, written exam"), names(list));
        toolbar.getMenu().findItem(R.id.item_search).collapseActionView();
        // Collapsing the search view clears the filter and brings back all nine entries.
        assertEquals(9, list.getAdapter().getCount());
    }

    /**
     * Builds the heading form that the calendar is expected to show: the long month name and the
     * year in the default locale.
     */
    private static String title(Calendar month) {
        return month.getDisplayName(Calendar.MONTH, Calendar.LONG, Locale.getDefault()) + " " + month.get(Calendar.YEAR);
    }

    /** The grid cell of the day, as the calendar's adapter draws it; null when the grid does not show it. */
    private static View cell(GridView grid, Calendar day) {
        // Year, month and day are all compared because the grid also holds leading and trailing
        // days of the neighbouring months.
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            DateTuple cell = (DateTuple) grid.getAdapter().getItem(i);
            if (cell.year == day.get(Calendar.YEAR) && cell.month == day.get(Calendar.MONTH)
                    && cell.day == day.get(Calendar.DAY_OF_MONTH)) {
                return grid.getAdapter().getView(i, null, grid);
            }
        }
        return null;
    }

    @Test
    public void calendarShowsTheMonthFromMondayMarksDaysAndListsTheTappedDay() throws Exception {
        AppointmentsActivity activity = openAppointments();
        ((Spinner) activity.findViewById(R.id.modeSpinner)).setSelection(1);
        AppHost.waitFor(() -> true);
        GridView grid = activity.findViewById(R.id.days);
        ListView list = activity.findViewById(R.id.appointmentList);
        View next = activity.findViewById(R.id.buttonNext);
        TextView heading = activity.findViewById(R.id.calendarTitle);

        assertTrue(grid.isShown());
        assertEquals(title(day(0)), heading.getText().toString());
        // The first weekday column is Monday whatever the locale's own week start.
        assertEquals(DateFormatSymbols.getInstance().getShortWeekdays()[Calendar.MONDAY], text(activity.getWindow().getDecorView(), R.id.firstWeekday));
        Calendar first = day(0);
        first.set(Calendar.DAY_OF_MONTH, 1);
        // Counts the cells before day 1. DAY_OF_WEEK runs from Sunday as 1 to Saturday as 7, so
        // adding 5 modulo 7 maps Monday to 0 and Sunday to 6. A month starting on a Wednesday (4)
        // therefore has (4 + 5) % 7 = 2 leading cells.
        int leading = (first.get(Calendar.DAY_OF_WEEK) + 5) % 7;
        assertEquals(1, ((DateTuple) grid.getAdapter().getItem(leading)).day);
        // The grid is padded to whole weeks of seven cells.
        assertEquals(0, grid.getAdapter().getCount() % 7);
        // In calendar mode the list shows the appointments of the selected day, which is today on
        // entry.
        assertEquals(List.of("Algorithms and Data Structures", "Algorithms and Data Structures, group 1", "Databases"), names(list));
        // In the server data, days -1 to 2 and day 8 have appointments and show the marker; other
        // days keep it INVISIBLE, which holds its space. Days that the current grid does not show
        // are skipped.
        for (int offset = -1; offset <= 9; offset++) {
            View cell = cell(grid, day(offset));
            if (cell != null) {
                boolean busy = offset <= 2 || offset == 8;
                assertEquals("day " + offset, busy ? View.VISIBLE : View.INVISIBLE, cell.findViewById(R.id.calendarDayUpdated).getVisibility());
            }
        }

        // When today is the last day of the month, tomorrow is not in the grid, so the calendar is
        // moved to the next month first.
        if (cell(grid, day(1)) == null) {
            next.performClick();
        }
        cell(grid, day(1)).findViewById(R.id.calendarDayActivate).performClick();
        // Tapping a day replaces the list with that day's appointments only.
        assertEquals(List.of("Linear Algebra", "Databases, lab"), names(list));
        View today = cell(grid, day(0));
        if (today != null) {
            // Once another day is selected, today's cell is expected to draw its entry state in
            // this fixed colour.
            assertEquals(0xff8e9196, ((ColorDrawable) today.findViewById(R.id.calendarDayEntryState).getBackground()).getColor());
        }

        // the 31st of a month before a shorter one, then a step on and back
        Calendar month = day(1);
        month.set(Calendar.DAY_OF_MONTH, 1);
        Calendar following = (Calendar) month.clone();
        following.add(Calendar.MONTH, 1);
        // Steps month by month until the month has 31 days and the next month has fewer. Starting
        // in December, for example, the loop stops at once because January follows; starting in
        // June, it moves on to July, whose successor August also has 31, and stops at August,
        // since September has 30.
        while (month.getActualMaximum(Calendar.DAY_OF_MONTH) < 31 || following.getActualMaximum(Calendar.DAY_OF_MONTH) == 31) {
            next.performClick();
            month.add(Calendar.MONTH, 1);
            following.add(Calendar.MONTH, 1);
        }
        month.set(Calendar.DAY_OF_MONTH, 31);
        // With the 31st selected, moving on to a shorter month must land in that month, not the
        // one after it.
        cell(grid, month).findViewById(R.id.calendarDayActivate).performClick();
        next.performClick();
        assertEquals(title(following), heading.getText().toString());
        DateTuple corner = (DateTuple) grid.getAdapter().getItem(0);
        // The first cell belongs to the new month when it is enabled; otherwise it is a leading
        // day from the month of the selected 31st.
        assertEquals(corner.isEnabled() ? following.get(Calendar.MONTH) : month.get(Calendar.MONTH), corner.month);
        activity.findViewById(R.id.buttonPrev).performClick();
        // Going back shows the month of the selected 31st again.
        assertEquals(title(month), heading.getText().toString());
    }

    @Test
    public void pullToRefreshReplacesTheStoredAppointments() throws Exception {
        AppointmentsActivity activity = openAppointments();
        // An appointment that the server does not send is stored directly, so the refresh has to
        // remove stale rows rather than only add new ones.
        AppointmentDao store = new AppointmentDao(app);
        Appointment stale = new Appointment();
        stale.appointment_id = "T0999";
        stale.name = "Cancelled seminar";
        stale.typeName = "course";
        store.open();
        store.insert(stale);
        store.close();

        AtomicReference<Intent> done = result("GETAPPOINTMENTS");
        activity.onRefresh();
        SwipeRefreshLayout swipe = activity.findViewById(R.id.swipeRefreshLayout);
        // The spinner is on while the request runs and must be off once the GETAPPOINTMENTS
        // broadcast has come.
        assertTrue(swipe.isRefreshing());
        AppHost.waitFor(() -> done.get() != null);

        assertFalse(swipe.isRefreshing());
        ListView list = activity.findViewById(R.id.appointmentList);
        assertEquals(9, list.getAdapter().getCount());
        assertFalse(names(list).contains(stale.name));
        store.open();
        assertNull(store.getByAppointmentId("T0999"));
        store.close();
    }

    @Test
    public void refreshWhoseResultCameWhileAnotherScreenWasInFrontIsSentAgainOnReturn() throws Exception {
        openAppointments();
        // A second list screen starts a refresh and is paused before the result arrives. On
        // resume, the missed result is broadcast again, and that is what ends its spinner.
        ActivityController<AppointmentsActivity> again = Robolectric.buildActivity(AppointmentsActivity.class).setup();
        AtomicReference<Intent> missed = result("GETAPPOINTMENTS");
        again.get().onRefresh();
        again.pause();
        AppHost.waitFor(() -> missed.get() != null);

        AtomicReference<Intent> resent = result("GETAPPOINTMENTS");
        again.resume();
        AppHost.waitFor(() -> resent.get() != null);
        assertFalse(((SwipeRefreshLayout) again.get().findViewById(R.id.swipeRefreshLayout)).isRefreshing());
    }

    @Test
    public void otherRefreshErrorsShowTheirMessageAsAToast() throws Exception {
        AppointmentsActivity activity = openAppointments();
        // With the server stopped the refresh fails, and the toast must show the errorMessage
        // extra of the failure broadcast.
        server.stop();
        AtomicReference<Intent> failed = result("GETAPPOINTMENTS");
        activity.onRefresh();
        AppHost.waitFor(() -> failed.get() != null);
        assertEquals(failed.get().getStringExtra("errorMessage"), ShadowToast.getTextOfLatestToast());
        assertFalse(((SwipeRefreshLayout) activity.findViewById(R.id.swipeRefreshLayout)).isRefreshing());
    }

    @Test
    public void demandedPasswordChangeOpensTheDialogAndItsCancelClosesTheList() throws Exception {
        Activity dashboard = signIn("renew");
        tapTile(dashboard, R.string.dashboard_title_appointments);
        AppointmentsActivity activity =
                Robolectric.buildActivity(AppointmentsActivity.class, AppHost.nextStarted(AppointmentsActivity.class)).setup().get();

        // the first start syncs on its own, as nothing was stored yet; the dashboard's dialogs are passed over
        ShadowActivity.IntentForResult[] dialog = new ShadowActivity.IntentForResult[1];
        // Started-for-result intents are popped until one carries the password dialog's
        // successResultCode as its request code.
        AppHost.waitFor(() -> (dialog[0] = shadowOf(activity).getNextStartedActivityForResult()) != null
                && dialog[0].requestCode == ModalPasswordDialog.successResultCode);
        assertEquals(ModalPasswordDialog.class.getName(), dialog[0].intent.getComponent().getClassName());
        assertEquals(app.getString(R.string.error_require_password_change), dialog[0].intent.getStringExtra("message"));

        // A cancel result from the dialog finishes the list screen.
        shadowOf(activity).callOnActivityResult(dialog[0].requestCode, ModalPasswordDialog.cancelResultCode, null);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void detailsShowTheAppointmentWithOneRowPerRoomAndOpenItsMaterial() throws Exception {
        AppointmentsActivity activity = openAppointments();
        ListView list = activity.findViewById(R.id.appointmentList);

        // Position 1 is today's first appointment, T1001, whose details are opened.
        list.performItemClick(null, 1, 1);
        AppointmentDetailsActivity details = Robolectric.buildActivity(AppointmentDetailsActivity.class,
                AppHost.nextStarted(AppointmentDetailsActivity.class)).setup().get();
        View screen = details.findViewById(android.R.id.content);
        // The expected slot is today from 08:15 to 09:45, a 90-minute lecture, formatted with the
        // device's time format.
        Calendar from = day(0);
        from.set(Calendar.HOUR_OF_DAY, 8);
        from.set(Calendar.MINUTE, 15);
        Calendar to = (Calendar) from.clone();
        to.add(Calendar.MINUTE, 90);
        java.text.DateFormat time = android.text.format.DateFormat.getTimeFormat(app);
        assertEquals("Algorithms and Data Structures", text(screen, R.id.appointment_name));
        assertEquals("Lee Lecturer", text(screen, R.id.appointment_instructor));
        assertEquals(new SimpleDateFormat("EEEE, d. MMMM yyyy", Locale.getDefault()).format(from.getTime()), text(screen, R.id.appointment_date));
        assertEquals(time.format(from.getTime()) + " - " + time.format(to.getTime()), text(screen, R.id.appointment_time));
        // A lecture hides the exam section and shows one row per room: two rooms, A1 and B2.
        assertEquals(View.GONE, details.findViewById(R.id.appointment_exam).getVisibility());
        LinearLayout rooms = details.findViewById(R.id.appointment_locations);
        assertEquals(2, rooms.getChildCount());
        assertEquals("A1", text(rooms.getChildAt(0), R.id.appointment_room));
        assertEquals("B2", text(rooms.getChildAt(1), R.id.appointment_room));

        // The material button opens MaterialListActivity with the appointment's id, the type
        // TIMETABLE and its name.
        details.findViewById(R.id.button_material).performClick();
        Intent material = shadowOf(details).getNextStartedActivity();
        assertEquals(MaterialListActivity.class.getName(), material.getComponent().getClassName());
        assertEquals("T1001", material.getStringExtra("objectId"));
        assertEquals("TIMETABLE", material.getStringExtra("objectType"));
        assertEquals("Algorithms and Data Structures", material.getStringExtra("objectName"));

        // Position 8, the last entry, is an exam: it shows the exam description, one room row and
        // no material button.
        list.performItemClick(null, 8, 8);
        AppointmentDetailsActivity exam = Robolectric.buildActivity(AppointmentDetailsActivity.class,
                AppHost.nextStarted(AppointmentDetailsActivity.class)).setup().get();
        assertEquals(View.VISIBLE, exam.findViewById(R.id.appointment_exam).getVisibility());
        assertEquals(app.getString(R.string.appointmentdetails_exam_description), text(exam.findViewById(android.R.id.content), R.id.appointment_exam_type));
        assertEquals(1, ((LinearLayout) exam.findViewById(R.id.appointment_locations)).getChildCount());
        assertEquals(View.GONE, exam.findViewById(R.id.button_material).getVisibility());
    }

    @Test
    public void mapShowsTheNamedPlaceThenFitsItWithTheFirstOwnLocation() {
        // Latitude and longitude are passed as strings in the intent extras.
        Intent place = new Intent(app, AppointmentMapActivity.class)
                .putExtra("name", "Main building").putExtra("latitude", "52.52").putExtra("longitude", "13.40");
        AppointmentMapActivity activity = Robolectric.buildActivity(AppointmentMapActivity.class, place).setup().get();
        GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) activity.getSupportFragmentManager().findFragmentById(R.id.map)).getMapAsync(m -> map[0] = m);
        // getMapAsync delivers the map later, and the marker is placed after that, so both are
        // awaited.
        AppHost.waitFor(() -> map[0] != null && !map[0].getMarkers().isEmpty());

        assertEquals(1, map[0].getMarkers().size());
        assertEquals("Main building", map[0].getMarkers().get(0).getTitle());
        assertAt(52.52, 13.40, map[0].getMarkers().get(0).getPosition());
        assertAt(52.52, 13.40, map[0].getCameraTarget());
        // The named place is shown alone, centred, at zoom 15, with the own-location layer
        // enabled.
        assertEquals(15f, map[0].getCameraZoom(), 0f);
        assertTrue(map[0].isMyLocationEnabled());

        LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // The first own-location fix makes the camera fit both points. The centre becomes the
        // midpoint, (52.52 + 52.50) / 2 = 52.51 and (13.40 + 13.36) / 2 = 13.38, and the zoom
        // drops below 15.
        shadowOf(locations).simulateLocation(fix(52.50, 13.36));
        AppHost.waitFor(() -> map[0].getCameraZoom() < 15f);
        assertAt(52.51, 13.38, map[0].getCameraTarget());

        LatLng fitted = map[0].getCameraTarget();
        // Later fixes, even far away, leave the fitted camera unchanged.
        shadowOf(locations).simulateLocation(fix(48.0, 11.0));
        AppHost.waitFor(() -> true);
        assertEquals(fitted, map[0].getCameraTarget());
    }

    private static void assertAt(double latitude, double longitude, LatLng position) {
        // A 1e-9 tolerance absorbs the rounding in the computed midpoint.
        assertEquals(latitude, position.latitude, 1e-9);
        assertEquals(longitude, position.longitude, 1e-9);
    }

    private static Location fix(double latitude, double longitude) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        fix.setTime(System.currentTimeMillis());
        return fix;
    }

    /** The system's widget service, as far as the widget uses it: records the widgets told that their list changed. */
    @Implements(AppWidgetManager.class)
    public static class WidgetService extends ShadowAppWidgetManager {
        /**
         * This list is static, so every shadow instance writes to the same list; callers clear it
         * before each check.
         */
        static final List<Integer> changed = new ArrayList<>();

        @Implementation
        protected void notifyAppWidgetViewDataChanged(int[] appWidgetIds, int viewId) {
            for (int id : appWidgetIds) {
                // Notifications for the appointment list are stored as the widget id and any other
                // view's notifications as the negated id, so a notification for the wrong view
                // shows up as a negative entry.
                changed.add(viewId == R.id.appointmentlist ? id : -id);
            }
        }
    }

    /**
     * The intent and factory are kept in fields so that removeWidget can destroy the factory after
     * each test.
     */
    private Intent bound;
    private IRemoteViewsFactory rows;

    /** Places the widget on the home screen and binds its list service, as the launcher and the system do. */
    private int placeWidget() throws Exception {
        WidgetService.changed.clear();
        // createWidget places a widget of the provider with this layout and returns its id, which
        // the service reads from the bind intent.
        int widget = shadowOf(AppWidgetManager.getInstance(app)).createWidget(TordaTroWidgetProvider.class, R.layout.applayout);
        bound = new Intent(app, AppointmentWidgetService.class).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widget);
        // The binder returned by onBind is wrapped as IRemoteViewsFactory; onDataSetChanged then
        // loads the rows before anything reads them.
        rows = IRemoteViewsFactory.Stub.asInterface(Robolectric.setupService(AppointmentWidgetService.class).onBind(bound));
        rows.onDataSetChanged();
        return widget;
    }

    @After
    public void removeWidget() throws Exception {
        // Tests that never placed a widget leave rows null.
        if (rows != null) {
            rows.onDestroy(bound);
        }
    }

    private List<String> widgetRows() throws Exception {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < rows.getCount(); i++) {
            // Each row's RemoteViews is applied to real views so that its appointmentName text can
            // be read.
            names.add(text(rows.getViewAt(i).apply(app, null), R.id.appointmentName));
        }
        return names;
    }

    /** The stored appointments that start from now until the end of the day offset days ahead. */
    private List<Appointment> upcoming(int days) {
        AppointmentDao store = new AppointmentDao(app);
        store.open();
        List<Appointment> upcoming = new ArrayList<>();
        // The window ends at 23:59 of the offset day. Appointments that started before now are
        // left out, so a lecture already under way does not count.
        Calendar end = day(days);
        end.set(Calendar.HOUR_OF_DAY, 23);
        end.set(Calendar.MINUTE, 59);
        // searchByName(null) is relied on to return every stored appointment.
        for (Object a : store.searchByName(null)) {
            Calendar from = ((Appointment) a).fromDate;
            if (!from.before(Calendar.getInstance()) && !from.after(end)) {
                upcoming.add((Appointment) a);
            }
        }
        store.close();
        return upcoming;
    }

    private static List<String> names(List<Appointment> appointments) {
        List<String> names = new ArrayList<>();
        appointments.forEach(a -> names.add(a.name));
        return names;
    }

    @Test
    @Config(shadows = WidgetService.class)
    public void widgetListsTodayAndTomorrowOpensTheTappedAppointmentAndRefreshesAfterASync() throws Exception {
        signIn("student");
        AppHost.waitFor(() -> prefs.getLong("Appointment_Last_Update", 0) > 0);
        int widget = placeWidget();
        // By default the widget lists the appointments from now until the end of tomorrow.
        List<Appointment> expected = upcoming(1);
        assertEquals(names(expected), widgetRows());

        // the home screen shows the rows in the widget's list; a tap sends the row's link to the dashboard
        ListView list = shadowOf(AppWidgetManager.getInstance(app)).getViewFor(widget).findViewById(R.id.appointmentlist);
        // The home-screen list is given an adapter over the factory's rows so that a row exists to
        // be clicked.
        list.setAdapter(new BaseAdapter() {
            public int getCount() { return expected.size(); }
            public Object getItem(int i) { return null; }
            public long getItemId(int i) { return i; }
            public View getView(int i, View old, ViewGroup parent) {
                try {
                    return rows.getViewAt(i).apply(parent.getContext(), parent);
                } catch (Exception e) {
                    throw new AssertionError(e);
                }
            }
        });
        // performItemClick needs laid-out children, so the list is measured and laid out at 800 by
        // 1600 first.
        list.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 800, 1600);
        list.performItemClick(list.getChildAt(0), 0, 0);
        Intent tap = AppHost.nextStarted(DashboardActivity.class);
        assertEquals("tordatro://appointments/" + expected.get(0).appointment_id, tap.getStringExtra("link"));

        // The dashboard handles the link by starting the list, which then starts the details of
        // the linked appointment.
        Robolectric.buildActivity(DashboardActivity.class, tap).setup();
        AppointmentsActivity appointments = Robolectric.buildActivity(AppointmentsActivity.class,
                AppHost.nextStarted(AppointmentsActivity.class)).setup().get();
        Appointment opened = AppHost.nextStarted(AppointmentDetailsActivity.class).getParcelableExtra("appointment");
        assertEquals(expected.get(0).appointment_id, opened.appointment_id);

        // After a finished sync, exactly this widget must be notified, once, for its appointment
        // list view.
        WidgetService.changed.clear();
        AtomicReference<Intent> synced = result("GETAPPOINTMENTS");
        appointments.onRefresh();
        AppHost.waitFor(() -> synced.get() != null);
        assertEquals(List.of(widget), WidgetService.changed);
    }

    @Test
    @Config(shadows = WidgetService.class)
    public void widgetSettingsChoiceIsStoredAndReadByTheWidget() throws Exception {
        Activity dashboard = signIn("student");
        AppHost.waitFor(() -> prefs.getLong("Appointment_Last_Update", 0) > 0);
        int widget = placeWidget();
        tapTile(dashboard, R.string.dashboard_title_settings);
        Activity settings = Robolectric.buildActivity(SettingsActivity.class, AppHost.nextStarted(SettingsActivity.class)).setup().get();
        settings.findViewById(R.id.widgetSettingsButton).performClick();
        Activity choice = Robolectric.buildActivity(WidgetSettingsActivity.class, AppHost.nextStarted(WidgetSettingsActivity.class)).setup().get();
        // Adapt-to-transparency is the preset choice before anything is stored.
        assertTrue(((RadioButton) choice.findViewById(R.id.radioButtonAdaptToTransparency)).isChecked());

        WidgetService.changed.clear();
        choice.findViewById(R.id.radioButtonTransparent).performClick();
        // Choosing transparent stores style 2 and notifies the widget; the widget then shows only
        // the next appointment within nine days.
        assertEquals(2, prefs.getInt("WidgetDisplayStyle", -1));
        assertEquals(List.of(widget), WidgetService.changed);
        rows.onDataSetChanged();
        assertEquals(names(upcoming(9)).subList(0, 1), widgetRows());

        choice.findViewById(R.id.radioButtonAlwaysVisible).performClick();
        // Always visible stores style 0 and limits the rows to today's remaining appointments.
        assertEquals(0, prefs.getInt("WidgetDisplayStyle", -1));
        rows.onDataSetChanged();
        assertEquals(names(upcoming(0)), widgetRows());

        Activity again = Robolectric.buildActivity(WidgetSettingsActivity.class).setup().get();
        // A freshly opened settings screen reads the stored choice back and checks the matching
        // button.
        assertTrue(((RadioButton) again.findViewById(R.id.radioButtonAlwaysVisible)).isChecked());
    }
}
