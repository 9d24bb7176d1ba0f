/*
 * Checks messaging as a signed-in user meets it from the dashboard: the list with its two folders,
 * search and pull-to-refresh, the details screen marking messages read, deleting, replying, and a
 * lecturer writing to a whole course. The tile helpers find a dashboard tile by its title text and
 * the unread badge inside it. Screens are opened by building each activity from the intent the
 * screen before it started, after pausing that screen. Effects on the server are read back through
 * server.mailbox, and result(name) gives a holder the tests wait on until an intent for that
 * request name arrives.
 */
package de.dorsatro.tordatro.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.test.platform.app.InstrumentationRegistry;

import de.dorsatro.tordatro.R;
import de.dorsatro.tordatro.StandInTest;
import de.dorsatro.tordatro.models.Event;
import de.dorsatro.tordatro.models.Message;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import app.database.MessageStore;
import stubhost.AppHost;

/** The messages jobs, from the dashboard of a signed-in user against the stand-in server. */
public class MessagesTest extends StandInTest {

    /**
     * Set by signInAndWait and used by the tile, badge and openTile helpers, so each test calls
     * signInAndWait first.
     */
    private Activity dashboard;

    private void signInAndWait(String user) throws Exception {
        dashboard = signIn(user);
        // Waits until messages have been fetched and the messages tile has a badge view, visible
        // or not.
        AppHost.waitFor(() -> prefs.getLong("Message_Last_Update", 0) > 0 && badge() != null);
    }

    /** The dashboard tile with the given title. */
    private View tile(int title) {
        // The tile is found through its title TextView among dashboardItems; the loop then climbs
        // parents to the enclosing tile, which has either the left or the right tile id.
        View view = find(dashboard.findViewById(R.id.dashboardItems),
                v -> v instanceof TextView && ((TextView) v).getText().toString().equals(app.getString(title)));
        while (view.getId() != R.id.dashboardTileLeft && view.getId() != R.id.dashboardTileRight) {
            view = (View) view.getParent();
        }
        return view;
    }

    private TextView badge() {
        // The badge may carry either the left or the right id, and both are searched within the
        // tile.
        return (TextView) find(tile(R.string.dashboard_title_messages),
                v -> v.getId() == R.id.dashboardBadgeLeft || v.getId() == R.id.dashboardBadgeRight);
    }

    /** Taps a dashboard tile and opens the screen it starts, as the system would. */
    private <T extends Activity> ActivityController<T> openTile(int title, Class<T> screen) {
        tapTile(dashboard, title);
        // Pausing the dashboard by hand lets a later callActivityOnResume run its resume work, as
        // when the user comes back to it.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(dashboard);
        return Robolectric.buildActivity(screen, AppHost.nextStarted(screen)).setup();
    }

    /** Taps a row of a list and opens the screen it starts. */
    private static <T extends Activity> ActivityController<T> tapRow(ActivityController<?> from, int list, int row, Class<T> screen) {
        ((ListView) from.get().findViewById(list)).performItemClick(null, row, row);
        // The click passes position and id both as the row number, with no row view; the source
        // screen is then paused before the next is built.
        from.pause();
        return Robolectric.buildActivity(screen, AppHost.nextStarted(screen)).setup();
    }

    private static Menu menu(Activity screen) {
        Menu menu = ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu();
        // The toolbar's menu may be filled after setup, so the wait ends once it has items.
        AppHost.waitFor(() -> menu.size() > 0);
        return menu;
    }

    /** The rows the message list shows: person, subject and the unread mark. */
    private static List<String> rows(Activity messages) {
        ListView list = messages.findViewById(R.id.messages_list);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // A fresh row view per position, with no view to reuse, so each row reflects the
            // adapter's current data.
            View row = list.getAdapter().getView(i, null, list);
            // Each row becomes "person: subject", with " (unread)" added while the unread icon is
            // visible, which is the form of WELCOME and REGISTRATION.
            rows.add(((TextView) row.findViewById(R.id.person)).getText() + ": " + ((TextView) row.findViewById(R.id.subject)).getText()
                    + (row.findViewById(R.id.unreadIcon).getVisibility() == View.VISIBLE ? " (unread)" : ""));
        }
        return rows;
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private void clearStore() {
        // Emptying the local store means the list can show rows only after fetching them from the
        // server again.
        MessageStore store = new MessageStore(app);
        store.open();
        store.deleteAll();
        store.close();
    }

    /** The stored copy of the course message in the sent folder, after the reload. */
    private Message sentCopy() {
        MessageStore store = new MessageStore(app);
        store.open();
        // Searches the sent folder with the text Exercise 2; the first match is returned, or null
        // when there is none.
        List<?> found = store.getMessages("sent", "Exercise 2");
        store.close();
        return found.isEmpty() ? null : (Message) found.get(0);
    }

    private Map<String, String> lastMessage(String user) {
        List<Map<String, String>> box = server.mailbox(user);
        // The last entry of the user's server mailbox; an empty mailbox makes get(-1) throw.
        return box.get(box.size() - 1);
    }

    /**
     * Inbox rows as rows() formats them: a welcome message and an exam registration notice.
     */
    private static final String WELCOME = "Lee Lecturer: Welcome to Algorithms";
    private static final String REGISTRATION = "Examination Office: Exam registration is open";

    @Test
    public void listShowsBothFoldersNewestFirstSearchesAndRefreshes() throws Exception {
        signInAndWait("student");
        // With the store cleared and the last update set 5 minutes back, the list opens empty and
        // must then fill from the server.
        clearStore();
        prefs.edit().putLong("Message_Last_Update", System.currentTimeMillis() - 5 * 60 * 1000).apply();
        ActivityController<MessagesActivity> list = openTile(R.string.dashboard_title_messages, MessagesActivity.class);
        assertEquals(List.of(), rows(list.get()));
        AppHost.waitFor(() -> rows(list.get()).size() == 2);
        // Newest first: the unread welcome comes before the registration notice.
        assertEquals(List.of(WELCOME + " (unread)", REGISTRATION), rows(list.get()));

        Spinner folders = list.get().findViewById(R.id.filter_spinner);
        // Position 1 of the folder spinner shows the sent folder, with the one message the student
        // sent.
        folders.setSelection(1);
        AppHost.waitFor(() -> rows(list.get()).equals(List.of("Lee Lecturer: Question about exercise 1")));
        folders.setSelection(0);
        AppHost.waitFor(() -> rows(list.get()).size() == 2);

        android.view.MenuItem search = menu(list.get()).findItem(R.id.menu_action_search);
        search.expandActionView();
        SearchView query = (SearchView) search.getActionView();
        // A phrase from the welcome's body finds it, so search covers bodies, and an all-caps
        // subject word finds the notice, so case is ignored; collapsing the search shows both
        // again.
        query.setQuery("exercise sheet", false);
        assertEquals(List.of(WELCOME + " (unread)"), rows(list.get()));
        query.setQuery("REGISTRATION", true);
        assertEquals(List.of(REGISTRATION), rows(list.get()));
        search.collapseActionView();
        assertEquals(2, rows(list.get()).size());

        // Clearing the store first proves the rows after the pull come from the server, and the
        // update time must grow.
        clearStore();
        long before = prefs.getLong("Message_Last_Update", 0);
        SwipeRefreshLayout pull = list.get().findViewById(R.id.message_list_refresh_layout);
        list.get().onRefresh();
        assertTrue(pull.isRefreshing());
        AppHost.waitFor(() -> !pull.isRefreshing());
        assertTrue(prefs.getLong("Message_Last_Update", 0) > before);
        assertEquals(List.of(WELCOME + " (unread)", REGISTRATION), rows(list.get()));
    }

    @Test
    public void openingAnUnreadMessageShowsItAndMarksItReadInListBadgeAndServer() throws Exception {
        signInAndWait("student");
        // One unread message makes the badge read 1.
        AppHost.waitFor(() -> badge().getVisibility() == View.VISIBLE);
        assertEquals("1", badge().getText().toString());
        ActivityController<MessagesActivity> list = openTile(R.string.dashboard_title_messages, MessagesActivity.class);

        // Registered before the tap, so the status change the details screen sends is not missed.
        AtomicReference<Intent> marked = result("SETMESSAGESTATUS");
        ActivityController<MessageDetailsActivity> details = tapRow(list, R.id.messages_list, 0, MessageDetailsActivity.class);
        // The expected send time is yesterday at 09:12, shown in the device's medium date and time
        // formats.
        Calendar sent = Calendar.getInstance();
        sent.add(Calendar.DAY_OF_MONTH, -1);
        sent.set(Calendar.HOUR_OF_DAY, 9);
        sent.set(Calendar.MINUTE, 12);
        assertEquals(app.getString(R.string.label_from), text(details.get(), R.id.PersonToFrom_Label));
        assertEquals("Lee Lecturer", text(details.get(), R.id.PersonToFrom_View));
        assertEquals(android.text.format.DateFormat.getMediumDateFormat(app).format(sent.getTime()) + " "
                + android.text.format.DateFormat.getTimeFormat(app).format(sent.getTime()), text(details.get(), R.id.Date_View));
        assertEquals("Welcome to Algorithms", text(details.get(), R.id.Message_Subject_View));
        assertEquals("Dear students,\nthe first exercise sheet is online.\nBest regards, Lee Lecturer", text(details.get(), R.id.Body_View));

        AppHost.waitFor(() -> marked.get() != null);
        // Once the status change is done, the server stores the message with mailNew 0.
        assertEquals("0", server.mailbox("student").get(0).get("mailNew"));
        details.pause().destroy();
        // Back in the list the welcome loses its unread mark, and resuming the dashboard hides the
        // badge.
        list.resume();
        assertEquals(List.of(WELCOME, REGISTRATION), rows(list.get()));
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(dashboard);
        AppHost.waitFor(() -> badge().getVisibility() == View.GONE);

        ((Spinner) list.get().findViewById(R.id.filter_spinner)).setSelection(1);
        AppHost.waitFor(() -> rows(list.get()).size() == 1);
        ActivityController<MessageDetailsActivity> sentOne = tapRow(list, R.id.messages_list, 0, MessageDetailsActivity.class);
        // A message from the sent folder labels its person as recipient instead of sender.
        assertEquals(app.getString(R.string.label_to), text(sentOne.get(), R.id.PersonToFrom_Label));
        assertEquals("Lee Lecturer", text(sentOne.get(), R.id.PersonToFrom_View));
    }

    @Test
    public void deleteAfterConfirmationRemovesTheMessageAndClosesTheScreen() throws Exception {
        signInAndWait("student");
        ActivityController<MessagesActivity> list = openTile(R.string.dashboard_title_messages, MessagesActivity.class);
        // Row 1 is the registration notice, the older of the two.
        ActivityController<MessageDetailsActivity> details = tapRow(list, R.id.messages_list, 1, MessageDetailsActivity.class);

        menu(details.get()).performIdentifierAction(R.id.action_delete_message, 0);
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(confirm.isShowing());
        // Before confirming, all three messages are still on the server, so nothing is deleted
        // while the dialog shows.
        assertEquals(3, server.mailbox("student").size());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        AppHost.waitFor(() -> details.get().isFinishing());
        // Confirming deletes message 502 on the server, leaving 501 and 503, and closes the
        // screen; the resumed list keeps only the welcome.
        assertEquals(List.of("501", "503"), server.mailbox("student").stream().map(m -> m.get("messageID")).toList());
        list.resume();
        assertEquals(List.of(WELCOME + " (unread)"), rows(list.get()));
    }

    @Test
    public void failedDeleteKeepsTheMessageAndTheScreenAndSaysWhy() throws Exception {
        signInAndWait("student");
        ActivityController<MessagesActivity> list = openTile(R.string.dashboard_title_messages, MessagesActivity.class);
        ActivityController<MessageDetailsActivity> details = tapRow(list, R.id.messages_list, 1, MessageDetailsActivity.class);
        // With the server stopped, the delete request has to fail.
        server.stop();

        AtomicReference<Intent> failed = result("DELETEMESSAGE");
        menu(details.get()).performIdentifierAction(R.id.action_delete_message, 0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.waitFor(() -> failed.get() != null);
        // The failure intent says success false, and its errorMessage is the text of the toast
        // shown.
        assertFalse(failed.get().getBooleanExtra("success", true));
        assertEquals(failed.get().getStringExtra("errorMessage"), ShadowToast.getTextOfLatestToast());
        // Message 502, the one shown, stays both on screen and in the local store.
        assertFalse(details.get().isFinishing());
        MessageStore store = new MessageStore(app);
        store.open();
        assertNotNull(store.getMessage("502"));
        store.close();
    }

    @Test
    public void replyIsPrefilledSentWithItsCommasAndLineBreaksAndReloaded() throws Exception {
        signInAndWait("student");
        ActivityController<MessagesActivity> list = openTile(R.string.dashboard_title_messages, MessagesActivity.class);
        ActivityController<MessageDetailsActivity> details = tapRow(list, R.id.messages_list, 0, MessageDetailsActivity.class);
        menu(details.get()).performIdentifierAction(R.id.action_reply, 0);
        details.pause();
        ActivityController<MessageNewActivity> reply =
                Robolectric.buildActivity(MessageNewActivity.class, AppHost.nextStarted(MessageNewActivity.class)).setup();

        Calendar yesterday = Calendar.getInstance();
        yesterday.add(Calendar.DAY_OF_MONTH, -1);
        // The quote starts with a blank line and gives the date as dd.MM.yyyy and the time 09:12
        // before the original body.
        String quote = "\nOn " + new SimpleDateFormat("dd.MM.yyyy").format(yesterday.getTime()) + " at 09:12 Lee Lecturer wrote:\n"
                + "Dear students,\nthe first exercise sheet is online.\nBest regards, Lee Lecturer";
        EditText body = reply.get().findViewById(R.id.etMessage);
        assertEquals("Lee Lecturer", text(reply.get(), R.id.tvRecipient));
        assertEquals("Re: Welcome to Algorithms", text(reply.get(), R.id.etSubject));
        assertEquals(quote, body.getText().toString());
        // The cursor sits at 0, above the quote, so typing goes before it.
        assertEquals(0, body.getSelectionStart());

        // The inserted text has a comma and a line break, which the sent body must keep as typed.
        body.getText().insert(0, "Thanks, found it.\nSam");
        // The send is expected to be followed by a message reload, which this holder catches.
        AtomicReference<Intent> reloaded = result("GETMESSAGES");
        menu(reply.get()).performIdentifierAction(R.id.menu_action_send_message, 0);
        AppHost.waitFor(() -> reply.get().isFinishing() && reloaded.get() != null);

        Map<String, String> received = lastMessage("lecturer");
        assertEquals("Sam Student", received.get("personFrom"));
        assertEquals("Re: Welcome to Algorithms", received.get("subject"));
        // The recipient receives the typed text followed by the quote, unchanged.
        assertEquals("Thanks, found it.\nSam" + quote, received.get("body"));
        list.resume();
        ((Spinner) list.get().findViewById(R.id.filter_spinner)).setSelection(1);
        // The sent folder now holds two messages, the new reply first.
        AppHost.waitFor(() -> rows(list.get()).size() == 2);
        assertEquals("Lee Lecturer: Re: Welcome to Algorithms", rows(list.get()).get(0));
    }

    @Test
    public void lecturerWritesToTheParticipantsOfACourse() throws Exception {
        signInAndWait("lecturer");
        AppHost.waitFor(() -> prefs.getLong("Event_Last_Update", 0) > 0);
        ActivityController<EventsActivity> events = openTile(R.string.dashboard_title_events, EventsActivity.class);
        ListView courses = events.get().findViewById(R.id.eventsListView);
        int row = 0;
        // Walks the course rows until the one with course id CD100.
        while (!((Event) courses.getAdapter().getItem(row)).courseDataId.equals("CD100")) {
            row++;
        }
        ActivityController<EventDetailsActivity> course = tapRow(events, R.id.eventsListView, row, EventDetailsActivity.class);
        // The course screen's new-mail action starts the compose screen with the course as
        // recipient and an empty subject.
        menu(course.get()).performIdentifierAction(R.id.eventDetailsMenu_newMail, 0);
        course.pause();
        ActivityController<MessageNewActivity> write =
                Robolectric.buildActivity(MessageNewActivity.class, AppHost.nextStarted(MessageNewActivity.class)).setup();
        assertEquals("Algorithms and Data Structures", text(write.get(), R.id.tvRecipient));
        assertEquals("", text(write.get(), R.id.etSubject));

        ((EditText) write.get().findViewById(R.id.etSubject)).setText("Exercise 2, part A & B");
        ((EditText) write.get().findViewById(R.id.etMessage)).setText("Hello,\nthe room changes.\n\nLee");
        // Holders for the send to the course and for the reload that follows, both registered
        // before sending.
        AtomicReference<Intent> sent = result("SENDMESSAGECOURSE");
        AtomicReference<Intent> reloaded = result("GETMESSAGES");
        menu(write.get()).performIdentifierAction(R.id.menu_action_send_message, 0);
        AppHost.waitFor(() -> write.get().isFinishing() && reloaded.get() != null);
        assertTrue(sent.get().getBooleanExtra("success", false));
        // The send reports success and the server's answer OK.
        assertEquals("OK", sent.get().getSerializableExtra("response"));

        // Both participants of the course get it in their inbox, addressed to the course; the & in
        // the subject arrives as &amp;, while the body keeps its line breaks and blank line.
        for (String participant : new String[] { "student", "renew" }) {
            Map<String, String> received = lastMessage(participant);
            assertEquals("Inbox", received.get("mailFolder"));
            assertEquals("Lee Lecturer", received.get("personFrom"));
            assertEquals("Algorithms and Data Structures", received.get("personTo"));
            assertEquals("Exercise 2, part A &amp; B", received.get("subject"));
            assertEquals("Hello,\nthe room changes.\n\nLee", received.get("body"));
        }
        // The sender gets no inbox copy of it.
        assertFalse(server.mailbox("lecturer").stream().anyMatch(m -> m.get("mailFolder").equals("Inbox")
                && m.get("subject").startsWith("Exercise 2")));
        // The sent-folder copy stored after the reload keeps the subject with a plain &.
        assertEquals("Exercise 2, part A & B", sentCopy().subject);
        assertEquals("Hello,\nthe room changes.\n\nLee", sentCopy().body);
    }
}
