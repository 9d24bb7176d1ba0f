/*
 * Drives the course and exam screens the way a signed-in user reaches them from the dashboard, and
 * checks the parsers that fill the local course and exam stores. signedIn polls the per-source
 * last-update preferences until the dashboard's first fetch is done. tap and open turn each
 * recorded start intent into a running screen. rows, chooseSemester and search read and drive the
 * lists and their toolbar filters. The preferences and the local databases are shared across these
 * steps, so several tests empty a store first to force a pull-to-refresh to refill it. A screen
 * can only be opened after the click or tap that started it.
 */
package de.dorsatro.tordatro.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import de.dorsatro.tordatro.R;
import de.dorsatro.tordatro.StandInTest;
import de.dorsatro.tordatro.models.Event;
import de.dorsatro.tordatro.models.Exam;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowWebView;

import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import app.database.EventDao;
import app.database.EventInfoDao;
import app.database.ExamStore;
import app.tordatro.core.EventListLoader;
import app.tordatro.core.ExamsRequest;
import app.tordatro.core.TordaTroException;
import stubhost.AppHost;

/** Courses, course infos and exams (issue 8), from the dashboard as a signed-in user sees them. */
public class CoursesAndExamsTest extends StandInTest {

    /** Signs in and waits for the dashboard's own refresh of courses, exams and the given courses' infos. */
    private Activity signedIn(String user, String... courses) throws Exception {
        Activity dashboard = signIn(user);
        // Polls until every stamp is nonzero. With no courses passed, allMatch over the empty
        // stream is true, so only the course and exam stamps are awaited.
        AppHost.waitFor(() -> prefs.getLong("Event_Last_Update", 0) > 0 && prefs.getLong("Exam_Last_Update", 0) > 0
                && Arrays.stream(courses).allMatch(c -> prefs.getLong("EventInfo_Last_Update_" + c, 0) > 0));
        return dashboard;
    }

    /** Taps the dashboard tile with the given title and opens the screen it starts; the dashboard goes to the back. */
    private <T extends Activity> T tap(Activity dashboard, int title, Class<T> screen) {
        tapTile(dashboard, title);
        // Pauses the dashboard before the started screen is built, so the dashboard is in the back
        // the way a real start would leave it.
        ShadowInstrumentation.getInstrumentation().callActivityOnPause(dashboard);
        return open(screen);
    }

    private static <T extends Activity> T open(Class<T> screen) {
        // Takes the next intent the host recorded for this screen class and runs the full setup
        // lifecycle, so each open must be matched by an earlier start of that class.
        return Robolectric.buildActivity(screen, AppHost.nextStarted(screen)).setup().get();
    }

    private static View row(ListView list, int position) {
        // Builds a fresh view with no recycled view, so the result always reflects the adapter's
        // current, possibly filtered, data.
        return list.getAdapter().getView(position, null, list);
    }

    /** The rows as shown: "[semester header] name" where a header shows. */
    private static List<String> rows(ListView list, int nameId) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = row(list, i);
            // A row whose dayHeader is visible, with date text "S" and name "N", becomes "[S] N".
            // Later rows of the same semester show no header and give just "N".
            out.add((row.findViewById(R.id.dayHeader).getVisibility() == View.VISIBLE
                    ? "[" + ((TextView) row.findViewById(R.id.date)).getText() + "] " : "")
                    + ((TextView) row.findViewById(nameId)).getText());
        }
        return out;
    }

    private static void click(ListView list, int position) {
        // Passes the position as the id too. The click listener gets the same row view that row
        // builds.
        list.performItemClick(row(list, position), position, position);
    }

    /** Picks a row of the semester dialog that the menu item opens; returns the rows offered. */
    private static List<String> chooseSemester(Activity screen, int menuItem, int choice) {
        shadowOf(screen).clickMenuItem(menuItem);
        // The semester menu item opens an AlertDialog. Its list rows are read as plain TextViews
        // to collect the offered labels before one is clicked.
        ListView choices = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        List<String> offered = new ArrayList<>();
        for (int i = 0; i < choices.getAdapter().getCount(); i++) {
            offered.add(((TextView) row(choices, i)).getText().toString());
        }
        click(choices, choice);
        return offered;
    }

    private static void search(Activity screen, String text) {
        Toolbar toolbar = screen.findViewById(R.id.toolbar);
        ((SearchView) toolbar.getMenu().findItem(R.id.action_search).getActionView()).setQuery(text, false);
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static int shown(Activity screen, int id) {
        return screen.findViewById(id).getVisibility();
    }

    private static int icon(Activity screen, int id) {
        // Compares the resource id the drawable was created from, not its pixels.
        return shadowOf(((ImageView) screen.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    /**
     * Empties the whole course table, but removes infos only for the one course given. Each DAO is
     * opened just for its own call and closed again.
     */
    private void deleteStoredCourses(String infosOf) {
        EventDao events = new EventDao(app);
        events.open();
        events.deleteAll();
        events.close();
        EventInfoDao infos = new EventInfoDao(app);
        infos.open();
        infos.deleteByEventId(infosOf);
        infos.close();
    }

    private boolean hasInfos(String eventId) {
        EventInfoDao infos = new EventInfoDao(app);
        infos.open();
        // True once at least one info row is stored for the course.
        boolean has = !infos.getByEventId(eventId).isEmpty();
        infos.close();
        return has;
    }

    @Test
    public void courseListBySemesterWithSmallGroupsFilterSearchAndPullToRefresh() throws Exception {
        Activity dashboard = signedIn("student", "C100", "C200", "C050");
        // The stores are emptied after sign-in, so the list below starts empty until the manual
        // refresh.
        deleteStoredCourses("C200");
        EventsActivity events = tap(dashboard, R.string.dashboard_title_events, EventsActivity.class);
        ListView list = events.findViewById(R.id.eventsListView);
        assertEquals(0, list.getAdapter().getCount());

        events.onRefresh();
        SwipeRefreshLayout spinner = events.findViewById(R.id.refreshLayout);
        // Waits both for the spinner to stop and for C200's infos to be fetched again, because
        // that course's infos were deleted along with the courses.
        AppHost.waitFor(() -> !spinner.isRefreshing() && hasInfos("C200"));
        // the course not accepted (Linear Algebra) is left out for a student
        assertEquals(List.of("[Summer 2024] Algorithms and Data Structures", "Algorithms and Data Structures, group 1", "Databases",
                "[Winter 2023/24] Programming 1"), rows(list, R.id.eventName));
        // A small-group row is indented by twice the left padding of its master's row.
        assertEquals(2 * row(list, 0).findViewById(R.id.contentLayout).getPaddingLeft(),
                row(list, 1).findViewById(R.id.contentLayout).getPaddingLeft());

        // Choice 2 is the third label offered, the winter semester. The first label is the "all"
        // entry.
        assertEquals(List.of("All semesters", "Summer 2024", "Winter 2023/24"), chooseSemester(events, R.id.action_semester, 2));
        assertEquals(List.of("[Winter 2023/24] Programming 1"), rows(list, R.id.eventName));
        // The chosen semester is kept in the preferences, so it outlasts the screen.
        assertEquals("Winter 2023/24", prefs.getString("Event_Semester_Selection", null));

        search(events, "data");
        // The search spans all semesters and ignores the winter filter, so summer rows show again
        // with their header.
        assertEquals(List.of("[Summer 2024] Algorithms and Data Structures", "Algorithms and Data Structures, group 1", "Databases"),
                rows(list, R.id.eventName));
        search(events, "");
        // Clearing the query brings the stored semester filter back.
        assertEquals(List.of("[Winter 2023/24] Programming 1"), rows(list, R.id.eventName));

        chooseSemester(events, R.id.action_semester, 0);
        assertEquals(4, list.getAdapter().getCount());
        // Choosing the "all" entry removes the stored key rather than storing a label.
        assertNull(prefs.getString("Event_Semester_Selection", null));
    }

    @Test
    public void studentCourseDetailsOpenInfosAndMaterial() throws Exception {
        EventsActivity events = tap(signedIn("student", "C100", "C200", "C050"), R.string.dashboard_title_events, EventsActivity.class);
        ListView list = events.findViewById(R.id.eventsListView);
        // Row 0 is the first summer course. Clicking it starts the detail screen that open builds
        // next.
        click(list, 0);
        EventDetailsActivity details = open(EventDetailsActivity.class);

        assertEquals("Foundations of Computing", text(details, R.id.eventDetailsModuleNameView));
        assertEquals("[INF-101] Algorithms and Data Structures", text(details, R.id.eventDetailsNameView));
        assertEquals("Lee Lecturer", text(details, R.id.eventDetailsInstructorView));
        assertEquals("Lecture", text(details, R.id.eventDetailsCategoryView));
        assertEquals("Accepted", text(details, R.id.eventDetailsAcceptedStatusView));
        assertEquals("Participant", text(details, R.id.eventDetailsListenerView));
        assertEquals(List.of("Hours per week", "4", "Credit points", "6", "Maximum students", "120", "Language", "English"),
                List.of(text(details, R.id.firstColumnDataNameView), text(details, R.id.firstColumnDataView),
                        text(details, R.id.secondColumnDataNameView), text(details, R.id.secondColumnDataView),
                        text(details, R.id.thirdColumnDataNameView), text(details, R.id.thirdColumnDataView),
                        text(details, R.id.fourthColumnDataNameView), text(details, R.id.fourthColumnDataView)));
        Toolbar toolbar = details.findViewById(R.id.toolbar);
        // A student's detail toolbar has no item for writing to the participants.
        assertNull(toolbar.getMenu().findItem(R.id.eventDetailsMenu_newMail));

        details.findViewById(R.id.eventDetailsInfosView).performClick();
        // The infos screen receives the whole Event parcelable, checked here by its event id.
        assertEquals("C100", ((Event) AppHost.nextStarted(EventInfosActivity.class).getParcelableExtra("event")).eventId);
        details.findViewById(R.id.eventDetailsMaterialView).performClick();
        Intent material = AppHost.nextStarted(MaterialListActivity.class);
        // The material list gets the course data id, a fixed object type and the course name as
        // separate extras.
        assertEquals(List.of("CD100", "EVENT", "Algorithms and Data Structures"), List.of(material.getStringExtra("objectId"),
                material.getStringExtra("objectType"), material.getStringExtra("objectName")));

        // a course heard as listener, without infos or material
        click(list, 3);
        details = open(EventDetailsActivity.class);
        assertEquals("Listener", text(details, R.id.eventDetailsListenerView));
        // Commas are turned into dots, so the check holds whatever decimal separator the locale
        // uses.
        assertEquals("7.5", text(details, R.id.secondColumnDataView).replace(',', '.'));
        // A course heard as listener hides both the infos and the material entries.
        assertEquals(View.GONE, shown(details, R.id.eventDetailsInfosView));
        assertEquals(View.GONE, shown(details, R.id.eventDetailsMaterialView));
    }

    @Test
    public void lecturerCourseDetailsWriteToParticipants() throws Exception {
        EventsActivity events = tap(signedIn("lecturer", "C100", "C200"), R.string.dashboard_title_events, EventsActivity.class);
        ListView list = events.findViewById(R.id.eventsListView);
        // The lecturer sees two courses of one semester, so only the first row carries a header.
        assertEquals(List.of("[Summer 2024] Algorithms and Data Structures", "Databases"), rows(list, R.id.eventName));
        click(list, 1);
        EventDetailsActivity details = open(EventDetailsActivity.class);

        // The acceptance status block is hidden for a lecturer.
        assertEquals(View.GONE, shown(details, R.id.eventDetailsStatusView));
        assertEquals("German", text(details, R.id.fourthColumnDataView));
        Toolbar toolbar = details.findViewById(R.id.toolbar);
        assertTrue(toolbar.getMenu().findItem(R.id.eventDetailsMenu_newMail).isVisible());
        shadowOf(details).clickMenuItem(R.id.eventDetailsMenu_newMail);
        // The mail screen is identified by the course data id of the Event it receives.
        assertEquals("CD200", ((Event) AppHost.nextStarted(MessageNewActivity.class).getParcelableExtra("event")).courseDataId);
    }

    @Test
    public void courseInfosPageAndPullToRefresh() throws Exception {
        EventsActivity events = tap(signedIn("student", "C100", "C200", "C050"), R.string.dashboard_title_events, EventsActivity.class);
        // Row 2 is the course whose id is C200.
        click(events.findViewById(R.id.eventsListView), 2);
        open(EventDetailsActivity.class).findViewById(R.id.eventDetailsInfosView).performClick();
        EventInfosActivity infos = open(EventInfosActivity.class);
        ShadowWebView page = shadowOf((WebView) infos.findViewById(R.id.itemWebView));
        // The load record object is kept, so a later reload can be detected by identity, not by
        // content.
        ShadowWebView.LoadDataWithBaseURL before = page.getLastLoadDataWithBaseURL();
        assertTrue(before.data, before.data.contains("<p><b>Lab accounts</b><br/>Lab accounts are handed out in the first lab session.</p>"));

        // Deleting C200's stored infos means the refresh must fetch them again over the network.
        deleteStoredCourses("C200");
        infos.onRefresh();
        // Compares by reference: the page has reloaded once a new load record replaces the old
        // one.
        AppHost.waitFor(() -> page.getLastLoadDataWithBaseURL() != before);
        assertTrue(page.getLastLoadDataWithBaseURL().data.contains("<b>Lab accounts</b>"));
        // The refresh also stamps the per-course info update time.
        assertTrue(prefs.getLong("EventInfo_Last_Update_C200", 0) > 0);
    }

    @Test
    public void examListBySemesterFilterSearchAndPullToRefresh() throws Exception {
        Activity dashboard = signedIn("student");
        ExamStore store = new ExamStore(app);
        store.open();
        // With the exam store emptied after sign-in, the list opens empty until the refresh.
        store.deleteAll();
        store.close();
        ExamsActivity exams = tap(dashboard, R.string.dashboard_title_exams, ExamsActivity.class);
        ListView list = exams.findViewById(R.id.list);
        assertEquals(0, list.getAdapter().getCount());

        exams.onRefresh();
        SwipeRefreshLayout spinner = exams.findViewById(R.id.examsRefreshLayout);
        AppHost.waitFor(() -> !spinner.isRefreshing());
        // Headers appear only on the first exam of each semester.
        assertEquals(List.of("[Summer 2024] Algorithms and Data Structures", "Databases", "[Winter 2023/24] Programming 1", "Mathematics 1"),
                rows(list, R.id.examName));

        assertEquals(List.of("All semesters", "Summer 2024", "Winter 2023/24"), chooseSemester(exams, R.id.action_examsemester, 2));
        assertEquals(List.of("[Winter 2023/24] Programming 1", "Mathematics 1"), rows(list, R.id.examName));

        search(exams, "Information");
        // "Information" is not in the shown name "Databases", so the search also matches another
        // field, and it crosses the winter filter.
        assertEquals(List.of("[Summer 2024] Databases"), rows(list, R.id.examName));
        search(exams, "");
        // Clearing the query returns to the two winter rows.
        assertEquals(2, list.getAdapter().getCount());
    }

    @Test
    public void studentExamDetailsShowDateOrWindowStateAndGrade() throws Exception {
        ListView list = tap(signedIn("student"), R.string.dashboard_title_exams, ExamsActivity.class).findViewById(R.id.list);
        // Uses Android's locale-dependent date and time formats, so the expected label is built
        // exactly as the screen builds it.
        java.text.DateFormat date = android.text.format.DateFormat.getDateFormat(app);
        java.text.DateFormat time = android.text.format.DateFormat.getTimeFormat(app);

        click(list, 3);
        ExamDetailsActivity details = open(ExamDetailsActivity.class);
        Exam exam = details.getIntent().getParcelableExtra("exam");
        assertEquals("Module: Mathematics 1", text(details, R.id.contextLabel));
        assertEquals("Written exam", text(details, R.id.examNoLabel));
        assertEquals("passed", text(details, R.id.statusLabel));
        assertEquals(R.drawable.check, icon(details, R.id.statusImage));
        assertEquals("good (1.70)", text(details, R.id.gradeLabel));
        assertEquals("Date", text(details, R.id.dateTitleLabel));
        // An exam with a fixed date shows "date start - end", where only the end time is given for
        // the end.
        assertEquals(date.format(exam.date.getTime()) + " " + time.format(exam.date.getTime()) + " - " + time.format(exam.dueDate.getTime()),
                text(details, R.id.dateLabel));
        // Checks the times separately in 24-hour form, independent of the locale.
        assertEquals("09:00 11:00", String.format("%tR %tR", exam.date, exam.dueDate));

        click(list, 1);
        details = open(ExamDetailsActivity.class);
        exam = details.getIntent().getParcelableExtra("exam");
        assertEquals(R.drawable.bookmark, icon(details, R.id.statusImage));
        // An exam held over a window titles its date "Period" and shows two dates and no times.
        assertEquals("Period", text(details, R.id.dateTitleLabel));
        assertEquals(date.format(exam.date.getTime()) + " - " + date.format(exam.dueDate.getTime()), text(details, R.id.dateLabel));
        // The window ends ten days from today.
        assertEquals(LocalDate.now().plusDays(10).getDayOfMonth(), exam.dueDate.get(java.util.Calendar.DAY_OF_MONTH));
        assertEquals(View.GONE, shown(details, R.id.gradeLayoutView));
    }

    @Test
    public void lecturerExamDetailsShowAttemptParticipantsAndTimes() throws Exception {
        ListView list = tap(signedIn("lecturer", "C100", "C200"), R.string.dashboard_title_exams, ExamsActivity.class).findViewById(R.id.list);
        // The two exams fall in different semesters, so each row carries its own header.
        assertEquals(List.of("[Summer 2024] Algorithms and Data Structures", "[Winter 2023/24] Databases"), rows(list, R.id.examName));

        click(list, 1);
        ExamDetailsActivity details = open(ExamDetailsActivity.class);
        assertEquals("Attempt 2", text(details, R.id.examNoLabel));
        assertEquals("17 participants", text(details, R.id.examSubInfoLabel));
        // the exam ends at "24:00", kept as 23:59 of the same day
        assertEquals(LocalDate.now().minusDays(120).format(DateTimeFormatter.ofPattern("dd.MM.yyyy")) + " 14:00 - 23:59",
                text(details, R.id.dateLabel));
        // This past exam shows the closed icon, while the other lecturer exam shows no status icon
        // at all.
        assertEquals(R.drawable.closed, icon(details, R.id.statusImage));
        assertEquals(View.GONE, shown(details, R.id.gradeLayoutView));

        click(list, 0);
        assertEquals(View.GONE, shown(open(ExamDetailsActivity.class), R.id.statusImage));
    }

    @Test
    public void linksFromTheDashboardOpenTheNamedCourseAndExam() throws Exception {
        signedIn("student", "C100", "C200", "C050");
        // The link extra makes the dashboard start the course list, which in turn starts the
        // details. The two opens follow that order.
        Robolectric.buildActivity(DashboardActivity.class,
                new Intent(app, DashboardActivity.class).putExtra("link", "tordatro://events/CD300")).setup();
        open(EventsActivity.class);
        EventDetailsActivity course = open(EventDetailsActivity.class);
        // a course the student was not accepted to: listed nowhere, but the link opens it
        assertEquals("[MAT-110] Linear Algebra", text(course, R.id.eventDetailsNameView));
        assertEquals("Not accepted", text(course, R.id.eventDetailsAcceptedStatusView));

        Robolectric.buildActivity(DashboardActivity.class,
                new Intent(app, DashboardActivity.class).putExtra("link", "tordatro://exams/E9002")).setup();
        open(ExamsActivity.class);
        // The exam link opens the exam list first and then the named exam's details.
        assertEquals("Programming 1", text(open(ExamDetailsActivity.class), R.id.titleLabel));
    }

    @Test
    public void courseImportKeepsSmallGroupsOnlyUnderAMasterAndAllOrNothing() throws Exception {
        // Template fields in order are course id, course data id, name, small-groups flag and
        // credit points. Every item shares one semester and is marked as accepted.
        String item = "<mgns1:studentEvent><mgns1:courseID>%s</mgns1:courseID><mgns1:courseDataID>%s</mgns1:courseDataID>"
                + "<mgns1:courseName>%s</mgns1:courseName><mgns1:semesterID>2024S</mgns1:semesterID><mgns1:acceptedStatus>1</mgns1:acceptedStatus>"
                + "<mgns1:smallGroups>%s</mgns1:smallGroups><mgns1:creditPoints>%s</mgns1:creditPoints></mgns1:studentEvent>";
        // The group G1 is listed before its master M1 in course C1. Group G9 in course C9 has no
        // master at all.
        String xml = "<mgns1:Message>" + String.format(item, "C1", "G1", "Group before its master", "1", "0")
                + String.format(item, "C1", "M1", "Master", "0", "5") + String.format(item, "C9", "G9", "Group without master", "1", "0")
                + "</mgns1:Message>";
        new EventListLoader().parseResponse(new HashMap<>(), xml);

        EventDao events = new EventDao(app);
        events.open();
        List<String> stored = new ArrayList<>();
        for (Object e : events.search(null, null)) {
            stored.add(((Event) e).name + " < " + ((Event) e).smallGroupsMasterName);
        }
        events.close();
        // The orphan group G9 is dropped. The stored group is linked to its master's name even
        // though it arrived first. The master is listed before its group.
        assertEquals(List.of("Master < Master", "Group before its master < Master"), stored);

        try {
            // "five" in place of a credit number has to fail the whole import.
            new EventListLoader().parseResponse(new HashMap<>(), xml.replace(">5<", ">five<"));
            throw new AssertionError("a non-number must abort the import");
        } catch (TordaTroException e) {
            assertEquals(TordaTroException.ErrorType.UnableToParseData, e.type);
        }
        events.open();
        // The earlier two rows are still stored, so the failed import replaced nothing.
        assertEquals(2, events.search(null, null).size());
        events.close();
    }

    @Test
    public void examWithADateAloneEndsThatDayAndALecturerSeesAStartWithoutEnd() throws Exception {
        String exam = "<mgns1:instructorExam><mgns1:examID>%s</mgns1:examID><mgns1:examName>%s</mgns1:examName>"
                + "<mgns1:context>M-101 Foundations of Computing</mgns1:context>%s</mgns1:instructorExam>";
        // E1 gives a date alone. E2 gives a begin date and a start time, but no end.
        new ExamsRequest().parseResponse(new HashMap<>(), "<mgns1:Message>"
                + String.format(exam, "E1", "Oral exam", "<mgns1:date>02.03.2026</mgns1:date>")
                + String.format(exam, "E2", "Project", "<mgns1:beginDate>01.03.2026</mgns1:beginDate><mgns1:timeFrom>09:00</mgns1:timeFrom>")
                + "</mgns1:Message>");
        ExamStore store = new ExamStore(app);
        store.open();
        Exam oral = store.getExam("E1");
        Exam project = store.getExam("E2");
        store.close();
        // An exam with only a date has its due date at 00:00 of that day.
        assertEquals("02.03.2026 00:00", new SimpleDateFormat("dd.MM.yyyy HH:mm").format(oral.dueDate.getTime()));

        // Switches the stored actor type to the value this test uses for a lecturer's view of the
        // details.
        prefs.edit().putString("actorType", "DOZ").commit();
        ExamDetailsActivity details = Robolectric.buildActivity(ExamDetailsActivity.class,
                new Intent(app, ExamDetailsActivity.class).putExtra("exam", project)).setup().get();
        // A start with no end leaves the label ending in " - " with nothing after it.
        assertEquals("01.03.2026 09:00 - ", text(details, R.id.dateLabel));
    }
}
