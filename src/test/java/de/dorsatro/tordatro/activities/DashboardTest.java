/*
 * Checks the dashboard: its tiles and badges, the saved tile order, per-source refresh intervals,
 * error toasts, and links that open a list and then an item. loaded signs in and waits until every
 * source in SOURCES has a last-update stamp. tiles reads each row's left and right tile through
 * the view ids in SIDES, and tap sends a real touch down and up to one tile. The preferences are
 * the shared state here: the per-source "_Last_Update" stamps and "dashboardButtonOrder".
 */
package de.dorsatro.tordatro.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import de.dorsatro.tordatro.R;
import de.dorsatro.tordatro.StandInTest;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.time.LocalTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Stream;

import app.tordatro.core.SetMessageStatusRequest;
import stubhost.AppHost;

public class DashboardTest extends StandInTest {

    /**
     * Prefixes of the "_Last_Update" preference keys, one per source the dashboard fetches.
     */
    private static final String[] SOURCES = { "Message", "NewsItem", "Appointment", "Event", "Exam", "Canteen",
            "Miscellaneous", "IdentityCards_Permissions", "IdentityCard", "TransportTicket" };
    /**
     * Tile titles in their default order. The imprint tile's title spans two lines.
     */
    private static final String[] DEFAULT_TILES = { "Appointments", "Messages", "News", "Events", "Exams", "Lunch",
            "Miscellaneous", "Identity card", "Imprint\nPrivacy", "Settings" };
    /**
     * For each side of a row, the ids of the tile, its title and its badge, in that order.
     */
    private static final int[][] SIDES = { { R.id.dashboardTileLeft, R.id.dashboardTitleLeft, R.id.dashboardBadgeLeft },
            { R.id.dashboardTileRight, R.id.dashboardTitleRight, R.id.dashboardBadgeRight } };

    /** Signs in and waits until the dashboard has fetched every source once. */
    private Activity loaded(String user) throws Exception {
        Activity dashboard = signIn(user);
        AppHost.waitFor(() -> Stream.of(SOURCES).allMatch(s -> lastUpdate(s) > 0));
        return dashboard;
    }

    private long lastUpdate(String source) {
        // Returns 0 for a source that has never been fetched.
        return prefs.getLong(source + "_Last_Update", 0);
    }

    /** The visible tiles, "title" or "title badge", in their order on the screen. */
    private static List<String> tiles(Activity dashboard) {
        ListView list = dashboard.findViewById(R.id.dashboardItems);
        List<String> tiles = new ArrayList<>();
        // Starts at row 1, since row 0 holds no tiles read here. Each later row holds up to two
        // tiles.
        for (int row = 1; row < list.getAdapter().getCount(); row++) {
            View view = list.getAdapter().getView(row, null, list);
            for (int[] side : SIDES) {
                TextView badge = view.findViewById(side[2]);
                // A hidden tile is skipped, for example the right side of the last row when the
                // count is odd.
                if (view.findViewById(side[0]).getVisibility() == View.VISIBLE) {
                    tiles.add(((TextView) view.findViewById(side[1])).getText()
                            + (badge.getVisibility() == View.VISIBLE ? " " + badge.getText() : ""));
                }
            }
        }
        return tiles;
    }

    private static List<String> titles(List<String> tiles) {
        List<String> titles = new ArrayList<>();
        for (String tile : tiles) {
            // Strips a trailing badge count, so "News 5" becomes "News". Two-line titles are left
            // unchanged.
            titles.add(tile.replaceAll(" \\d+$", ""));
        }
        return titles;
    }

    /** Taps the tile at the given place, as a finger would. */
    static void tap(Activity dashboard, int place) {
        ListView list = dashboard.findViewById(R.id.dashboardItems);
        // Place 3 maps to row 2, right side, and place 8 to row 5, left side.
        View tile = list.getAdapter().getView(place / 2 + 1, null, list).findViewById(SIDES[place % 2][0]);
        long now = SystemClock.uptimeMillis();
        // Sends down and then up at the same moment, so the click goes through the tile's touch
        // handling.
        tile.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 0, 0, 0));
        tile.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 0, 0, 0));
    }

    @Test
    public void newUserSeesTheTilesWithBadgesForUnreadMessagesTodaysAppointmentsAndUnreadNews() throws Exception {
        Activity dashboard = loaded("student");

        // Today's appointments of the student in stubs/data/appointments.xml end at these times.
        long comingToday = Stream.of("09:45", "11:30", "15:45").filter(end -> LocalTime.parse(end).isAfter(LocalTime.now())).count();
        List<String> expected = new ArrayList<>(Arrays.asList(DEFAULT_TILES));
        expected.set(0, "Appointments" + (comingToday > 0 ? " " + comingToday : ""));
        expected.set(1, "Messages 1");
        expected.set(2, "News 5");
        // Waits instead of asserting, because the badges fill in after the fetches finish.
        AppHost.waitFor(() -> tiles(dashboard).equals(expected));

        ListView list = dashboard.findViewById(R.id.dashboardItems);
        View firstRow = list.getAdapter().getView(1, null, list);
        // The left tile of the first row shows today's abbreviated month and day. The right side
        // has no calendar.
        assertEquals(String.format("%tb", System.currentTimeMillis()),
                ((TextView) firstRow.findViewById(R.id.dashboardCalendarMonthLeft)).getText().toString());
        assertEquals(String.format("%td", System.currentTimeMillis()),
                ((TextView) firstRow.findViewById(R.id.dashboardCalendarDayLeft)).getText().toString());
        assertEquals(View.GONE, firstRow.findViewById(R.id.dashboardCalendarMonthRight).getVisibility());
    }

    @Test
    public void savedOrderKeepsItsKnownTilesFirstAndAppendsTheMissingOnes() throws Exception {
        // The saved order holds blank entries and one name that is not a tile key.
        prefs.edit().putString("dashboardButtonOrder", "Settings,,News,Canteen,").apply();

        signIn("student");

        // Blanks and the unknown name are dropped. Known keys keep their saved order, and the
        // missing keys follow in default order. The result is stored back with a trailing comma.
        assertEquals("Settings,News,Appointments,Messages,Events,Exams,Lunch,Miscellaneous,IdentityCard,Imprint,",
                prefs.getString("dashboardButtonOrder", ""));
        assertEquals(Arrays.asList("Settings", "News", "Appointments", "Messages", "Events", "Exams", "Lunch",
                "Miscellaneous", "Identity card", "Imprint\nPrivacy"),
                titles(tiles(Robolectric.buildActivity(DashboardActivity.class).setup().get())));
    }

    @Test
    public void resumeFetchesEachSourceOnlyWhenItsIntervalHasPassedAndTheBadgesFollow() throws Exception {
        Activity first = loaded("student");
        AppHost.waitFor(() -> tiles(first).get(1).equals("Messages 1"));
        // Captures the request sent with this name, so the test can wait until the read status has
        // gone out.
        AtomicReference<Intent> read = result("SETMESSAGESTATUS");
        new SetMessageStatusRequest("501", true).send();
        AppHost.waitFor(() -> read.get() != null);

        long now = System.currentTimeMillis();
        long minute = 60 * 1000;
        // Each source just past or short of its interval: 5 minutes for messages, 1 hour for news and
        // the transport ticket, 12 hours for the others.
        Map<String, Long> ages = new HashMap<>();
        // 6 minutes exceeds the 5-minute message interval, so messages are fetched again. The 59
        // minutes for news falls short of its hour.
        ages.put("Message", 6 * minute);
        ages.put("NewsItem", 59 * minute);
        ages.put("Appointment", 12 * 60 * minute + minute);
        ages.put("Event", 12 * 60 * minute - minute);
        ages.put("Exam", 11 * 60 * minute);
        ages.put("Canteen", 13 * 60 * minute);
        ages.put("Miscellaneous", 60 * minute);
        ages.put("IdentityCards_Permissions", 12 * 60 * minute + minute);
        ages.put("IdentityCard", 12 * 60 * minute - minute);
        ages.put("TransportTicket", 61 * minute);
        // Back-dates each stamp, so the next dashboard judges every source by the age given here.
        ages.forEach((source, age) -> prefs.edit().putLong(source + "_Last_Update", now - age).apply());

        Activity dashboard = Robolectric.buildActivity(DashboardActivity.class).setup().get();
        // Only the sources past their interval get a new stamp, which is at least now.
        AppHost.waitFor(() -> Stream.of("Message", "Appointment", "Canteen", "IdentityCards_Permissions", "TransportTicket")
                .allMatch(s -> lastUpdate(s) >= now));
        // The earlier dashboard also loses the Messages badge, not just the new one.
        AppHost.waitFor(() -> tiles(dashboard).get(1).equals("Messages") && tiles(first).get(1).equals("Messages"));
        for (String source : new String[] { "NewsItem", "Event", "Exam", "Miscellaneous", "IdentityCard" }) {
            // Sources still within their interval keep exactly the back-dated stamp.
            assertEquals(source, now - ages.get(source), lastUpdate(source));
        }
    }

    @Test
    public void failedRefreshShowsTheErrorAsToast() throws Exception {
        loaded("student");
        // Removing the active network makes the next fetch fail.
        shadowOf((ConnectivityManager) app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        // A zero stamp forces a message fetch on the next dashboard start.
        prefs.edit().putLong("Message_Last_Update", 0).apply();

        Robolectric.buildActivity(DashboardActivity.class).setup();

        AppHost.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(app.getString(R.string.error_no_internet_connection), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void eachTileOpensItsScreenAndImprintShowsTheImprintPages() throws Exception {
        Activity dashboard = signIn("student");
        Class<?>[] screens = { AppointmentsActivity.class, MessagesActivity.class, NewsActivity.class, EventsActivity.class,
                ExamsActivity.class, CanteensActivity.class, MiscellaneousActivity.class, IdentityCardsActivity.class,
                WebViewActivity.class, SettingsActivity.class };
        Intent[] started = new Intent[screens.length];
        // Places 0 to 9 follow the default tile order, so each tap pairs with the matching screen
        // class.
        for (int place = 0; place < screens.length; place++) {
            tap(dashboard, place);
            started[place] = AppHost.nextStarted(screens[place].asSubclass(Activity.class));
        }

        // Place 8 is the imprint tile, which opens a web view screen with its header title.
        Intent imprint = started[8];
        assertEquals(app.getString(R.string.imprint_title), imprint.getStringExtra("HeaderTitle"));
        WebViewActivity page = Robolectric.buildActivity(WebViewActivity.class, imprint).setup().get();
        String html = shadowOf((WebView) page.findViewById(R.id.webView)).getLastLoadDataWithBaseURL().data;
        assertTrue(html, html.contains("<h3>Imprint</h3>") && html.contains("<h3>App provider</h3>"));
    }

    @Test
    public void tilesMovedInTheOrderScreenMoveOnTheDashboardAtOnceAndAfterARestart() throws Exception {
        Activity dashboard = signIn("student");
        // Place 9 is the settings tile in the default order.
        tap(dashboard, 9);
        Activity settings = Robolectric.buildActivity(SettingsActivity.class, AppHost.nextStarted(SettingsActivity.class)).setup().get();
        settings.findViewById(R.id.dashboardButtonOrderButton).performClick();
        Activity order = Robolectric.buildActivity(DashboardButtonOrderActivity.class,
                AppHost.nextStarted(DashboardButtonOrderActivity.class)).setup().get();
        ListView list = order.findViewById(R.id.dashboardOrderList);
        ListAdapter items = list.getAdapter();

        // Fresh views are taken for each click. Moving the first tile down and the last tile up
        // swaps both edge pairs. The two moves after that, first up and last down, change nothing.
        items.getView(0, null, list).findViewById(R.id.buttonOrderDown).performClick();
        items.getView(9, null, list).findViewById(R.id.buttonOrderUp).performClick();
        items.getView(0, null, list).findViewById(R.id.buttonOrderUp).performClick();
        items.getView(9, null, list).findViewById(R.id.buttonOrderDown).performClick();
        AppHost.waitFor(() -> true);

        List<String> moved = Arrays.asList("Messages", "Appointments", "News", "Events", "Exams", "Lunch",
                "Miscellaneous", "Identity card", "Settings", "Imprint\nPrivacy");
        // The dashboard already built shows the new order without being recreated.
        assertEquals(moved, titles(tiles(dashboard)));
        assertEquals("Messages,Appointments,News,Events,Exams,Lunch,Miscellaneous,IdentityCard,Settings,Imprint,",
                prefs.getString("dashboardButtonOrder", ""));
        // A new dashboard reads the stored order back.
        assertEquals(moved, titles(tiles(Robolectric.buildActivity(DashboardActivity.class).setup().get())));
    }

    @Test
    public void linksOpenTheirListWithThePathOfTheItemWhichOpensTheItem() throws Exception {
        loaded("student");
        Map<String, Class<?>[]> targets = new HashMap<>();
        targets.put("appointments/T1002", new Class<?>[] { AppointmentsActivity.class, AppointmentDetailsActivity.class });
        targets.put("messages/501", new Class<?>[] { MessagesActivity.class, MessageDetailsActivity.class });
        targets.put("events/CD200", new Class<?>[] { EventsActivity.class, EventDetailsActivity.class });
        targets.put("exams/E9002", new Class<?>[] { ExamsActivity.class, ExamDetailsActivity.class });
        for (Map.Entry<String, Class<?>[]> target : targets.entrySet()) {
            // Each link starts the matching list screen from a newly built dashboard.
            Robolectric.buildActivity(DashboardActivity.class,
                    new Intent(app, DashboardActivity.class).putExtra("link", "tordatro://" + target.getKey())).setup();
            Intent list = AppHost.nextStarted(target.getValue()[0].asSubclass(Activity.class));
            // The list receives the id after the slash as its navigation path.
            assertEquals(target.getKey().split("/")[1], list.getStringExtra("navigationPath"));
            Activity shown = Robolectric.buildActivity(target.getValue()[0].asSubclass(Activity.class), list).setup().get();
            // Built with that intent, the list screen itself starts the matching detail screen.
            assertEquals(target.getValue()[1].getName(), shadowOf(shown).getNextStartedActivity().getComponent().getClassName());
        }
    }
}
