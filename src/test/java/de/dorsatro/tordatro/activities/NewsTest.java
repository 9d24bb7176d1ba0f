/*
 * Drives the news, feed-management and miscellaneous screens end to end. Each test signs in, or
 * starts a screen or a background task directly. It then waits for a stored last-update timestamp
 * or a result intent before reading what lists, web views, badges and toasts show. Screens are
 * changed by tapping, pausing the screen in front and building the next one from the intent it
 * started, which follows the lifecycle order a device would use. Expected times are built as epoch
 * milliseconds, so stored dates compare exactly whatever their source zone.
 */
package de.dorsatro.tordatro.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.view.Menu;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import de.dorsatro.tordatro.R;
import de.dorsatro.tordatro.StandInTest;
import de.dorsatro.tordatro.models.Miscellaneous;
import de.dorsatro.tordatro.models.NewsItem;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicReference;

import app.database.MiscellaneousDao;
import app.database.NewsItemDao;
import app.session.DateParser;
import app.tordatro.core.MiscellaneousDataTask;
import app.tordatro.core.NewsFeedTask;
import stubhost.AppHost;

/** The news, news feed and miscellaneous jobs, from the app's start against the stand-in server. */
public class NewsTest extends StandInTest {

    /**
     * The five official titles in the order the news list shows them, newest first. Five items are
     * also what the unread badge counts right after sign-in.
     */
    private static final List<String> OFFICIAL_NEWS = Arrays.asList("New research group on robotics", "New semester starts",
            "Longer opening hours during exams", "Canteen opens longer", "Award for the databases team");

    /**
     * Set by signInAndWait; tile, newsBadge and openTile read it, so those helpers only work after
     * a sign-in.
     */
    private ActivityController<DashboardActivity> dashboard;

    private void signInAndWait(String lastUpdate) throws Exception {
        // The sign-in screen's shadow holds its controller in a private field, read by reflection
        // so the test can pause and resume the dashboard itself. The wait then blocks until the
        // given pref holds a non-zero timestamp, meaning the first load after sign-in has been
        // stored.
        dashboard = ReflectionHelpers.getField(shadowOf(signIn("student")), "controller");
        AppHost.waitFor(() -> prefs.getLong(lastUpdate, 0) > 0);
    }

    /** The dashboard tile with the given title, as the dashboard's list draws it now. */
    private View tile(int title) {
        // Rows are rebuilt from the adapter rather than read from the drawn children, so tiles off
        // screen are found too.
        ListView list = dashboard.get().findViewById(R.id.dashboardItems);
        // Starts at row 1 and has no upper bound, so the title must be on some dashboard tile.
        for (int row = 1; ; row++) {
            View view = find(list.getAdapter().getView(row, null, list),
                    v -> v instanceof TextView && ((TextView) v).getText().toString().equals(app.getString(title)));
            if (view != null) {
                // Climbs from the matched text up to the enclosing left or right tile, so a caller
                // can tap the whole tile or search it for its badge.
                while (view.getId() != R.id.dashboardTileLeft && view.getId() != R.id.dashboardTileRight) {
                    view = (View) view.getParent();
                }
                return view;
            }
        }
    }

    private String newsBadge() {
        TextView badge = (TextView) find(tile(R.string.dashboard_title_news),
                v -> v.getId() == R.id.dashboardBadgeLeft || v.getId() == R.id.dashboardBadgeRight);
        // A hidden badge reads as the empty string, so "no unread items" and a count compare the
        // same way.
        return badge.getVisibility() == View.VISIBLE ? badge.getText().toString() : "";
    }

    /** Taps a dashboard tile and opens the screen it starts, as the system would. */
    private <T extends Activity> ActivityController<T> openTile(int title, Class<T> screen) {
        tapTile(dashboard.get(), title);
        // Pausing the dashboard before the new screen is built keeps the lifecycle order a device
        // would follow.
        dashboard.pause();
        return open(screen);
    }

    private static <T extends Activity> ActivityController<T> open(Class<T> screen) {
        // Builds the screen from the intent the app last started for that class, so extras the app
        // put in reach the new screen.
        return Robolectric.buildActivity(screen, AppHost.nextStarted(screen)).setup();
    }

    /** One text view of each row of a list. */
    private static List<String> column(Activity screen, int list, int id) {
        ListView view = screen.findViewById(list);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < view.getAdapter().getCount(); i++) {
            TextView text = view.getAdapter().getView(i, null, view).findViewById(id);
            // Hidden views give "", so a section header shown only on its section's first row
            // reads, for example, as ["Contact", "", "Library"].
            out.add(text.getVisibility() == View.VISIBLE ? text.getText().toString() : "");
        }
        return out;
    }

    private static String shownPage(Activity screen, int webView) {
        // Only the HTML most recently loaded with a base URL is returned; earlier loads are not
        // seen.
        return shadowOf((WebView) screen.findViewById(webView)).getLastLoadDataWithBaseURL().data;
    }

    private static String when(int daysAgo, int hour, int minute, int offsetHours) {
        // The time daysAgo days before today at hour:minute in the given offset, as epoch
        // milliseconds in a string. For example, when(0, 8, 0, 0) is today at 08:00 UTC.
        return String.valueOf(LocalDate.now().minusDays(daysAgo).atTime(hour, minute).toInstant(ZoneOffset.ofHours(offsetHours)).toEpochMilli());
    }

    private static Menu menu(Activity screen) {
        Menu menu = ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu();
        // The toolbar menu may still be empty when the screen has just been built, so findItem is
        // only safe after this wait.
        AppHost.waitFor(() -> menu.size() > 0);
        return menu;
    }

    /** Types an address into the add/edit screen, taps its action and waits for the screen to close or to show a toast. */
    private static String submit(ActivityController<NewsFeedAddEditActivity> edit, int action, String url) {
        // The count is taken before submitting, so a toast left over from an earlier submit is not
        // taken as this submit's answer.
        int toasts = ShadowToast.shownToastCount();
        ((EditText) edit.get().findViewById(R.id.newsFeedUrlField)).setText(url);
        shadowOf(edit.get()).clickMenuItem(action);
        AppHost.waitFor(() -> edit.get().isFinishing() || ShadowToast.shownToastCount() > toasts);
        // Null means the screen accepted the address and closed. Otherwise the latest toast, an
        // error message, is returned.
        return edit.get().isFinishing() ? null : ShadowToast.getTextOfLatestToast();
    }

    private void returnTo(ActivityController<?> screen) {
        // Gives the screen focus again after it resumes, as a device would when the screen above
        // it closes.
        screen.resume().windowFocusChanged(true);
        // Waits on a condition that already holds, once the screen is back in front.
        AppHost.waitFor(() -> true);
    }

    @Test
    public void newsListsTheFeedsNewestFirstAndOpensAnItemAsRead() throws Exception {
        signInAndWait("NewsItem_Last_Update");
        // All five official items are unread after the first load.
        assertEquals("5", newsBadge());

        ActivityController<NewsActivity> news = openTile(R.string.dashboard_title_news, NewsActivity.class);
        assertEquals(OFFICIAL_NEWS, column(news.get(), R.id.news_list, R.id.item_title));
        // The first item was published yesterday at 09:00 UTC. Its date line is the locale's
        // medium date, then the time, then " - " and the feed's name.
        Date published = new Date(Long.parseLong(when(1, 9, 0, 0)));
        assertEquals(android.text.format.DateFormat.getMediumDateFormat(app).format(published) + " "
                        + android.text.format.DateFormat.getTimeFormat(app).format(published) + " - Research",
                column(news.get(), R.id.news_list, R.id.item_date).get(0));
        assertEquals(Arrays.asList("A new research group on robotics starts this month.", "Welcome to the new semester. Lectures start on Monday."),
                column(news.get(), R.id.news_list, R.id.item_message).subList(0, 2));
        // With only official feeds there is nothing to filter, so the spinner is hidden.
        assertEquals(View.GONE, news.get().findViewById(R.id.filter_spinner).getVisibility());

        ((ListView) news.get().findViewById(R.id.news_list)).performItemClick(null, 1, 1);
        news.pause();
        ActivityController<NewsDetailsActivity> details = open(NewsDetailsActivity.class);
        String page = shownPage(details.get(), R.id.newsDetailsWebView);
        // The detail page must show the feed name, the title as a heading, the body, a link to the
        // item's address and the read-more label.
        for (String shown : new String[] { "Campus News", "<h2>New semester starts</h2>", "<p>Welcome to the new semester.",
                "href=\"" + server.baseUrl() + "/news/campus/1\"", app.getString(R.string.readMore) }) {
            assertTrue(shown, page.contains(shown));
        }
        details.pause().stop().destroy();
        returnTo(news);
        TextView readTitle = ((ListView) news.get().findViewById(R.id.news_list)).getAdapter().getView(1, null, null).findViewById(R.id.item_title);
        // The opened item's title is now drawn in grey, which marks it as read.
        assertEquals(Color.parseColor("#7f7f7f"), readTitle.getCurrentTextColor());

        long before = prefs.getLong("NewsItem_Last_Update", 0);
        news.get().onRefresh();
        SwipeRefreshLayout refresh = news.get().findViewById(R.id.news_list_refresh_layout);
        // Both conditions are needed: the stored timestamp moves first, and the spinner must also
        // have stopped before the screen is closed.
        AppHost.waitFor(() -> prefs.getLong("NewsItem_Last_Update", 0) > before && !refresh.isRefreshing());
        news.pause().stop().destroy();
        dashboard.resume();
        // Reading one item lowers the unread badge from 5 to 4, and the refresh does not undo
        // that.
        assertEquals("4", newsBadge());
    }

    @Test
    public void ownFeedsAreCheckedAddedShownAndDeleted() throws Exception {
        signInAndWait("NewsItem_Last_Update");
        ActivityController<NewsActivity> news = openTile(R.string.dashboard_title_news, NewsActivity.class);
        shadowOf(news.get()).clickMenuItem(R.id.menu_action_manage_feeds);
        news.pause();
        ActivityController<NewsFeedsActivity> feeds = open(NewsFeedsActivity.class);
        assertEquals(Arrays.asList("Campus News", "Library", "Research"), column(feeds.get(), R.id.feedList, R.id.feed_title));
        // Only the first row of a section shows its header, so the two later official feeds read
        // as "".
        assertEquals(Arrays.asList(app.getString(R.string.official), "", ""), column(feeds.get(), R.id.feedList, R.id.tv_header));
        ((ListView) feeds.get().findViewById(R.id.feedList)).performItemClick(null, 1, 1);

        shadowOf(feeds.get()).clickMenuItem(R.id.menu_add_newsfeed);
        feeds.pause();
        ActivityController<NewsFeedAddEditActivity> add = open(NewsFeedAddEditActivity.class);
        // In add mode the save action is hidden; adding uses its own action.
        assertFalse(menu(add.get()).findItem(R.id.newsfeedaddedit_menu_save).isVisible());
        // The checks run in order: text that is not an address, an address already in the list, an
        // address the server cannot serve, and finally an address that is accepted and closes the
        // screen.
        assertEquals(app.getString(R.string.error_invalid_url), submit(add, R.id.menu_add_newsfeed, "campus news"));
        assertEquals(app.getString(R.string.error_newsfeed_exists), submit(add, R.id.menu_add_newsfeed, server.baseUrl() + "/news/library.rss"));
        assertEquals(app.getString(R.string.error_checkresource), submit(add, R.id.menu_add_newsfeed, server.baseUrl() + "/news/gone.rss"));
        assertNull(submit(add, R.id.menu_add_newsfeed, server.baseUrl() + "/news/union.rss"));
        add.pause().stop().destroy();
        returnTo(feeds);
        assertEquals(Arrays.asList("Campus News", "Library", "Research", "Student Union"), column(feeds.get(), R.id.feedList, R.id.feed_title));
        // The new feed is in a separate non-official section after the three official ones.
        assertEquals(app.getString(R.string.non_official), column(feeds.get(), R.id.feedList, R.id.tv_header).get(3));

        feeds.pause().stop().destroy();
        returnTo(news);
        Spinner filter = news.get().findViewById(R.id.filter_spinner);
        // With a user feed present the filter spinner appears.
        assertEquals(View.VISIBLE, filter.getVisibility());
        List<String> officialShown = new ArrayList<>(OFFICIAL_NEWS);
        // From here on the expected official list lacks this one item.
        officialShown.remove("Longer opening hours during exams");
        assertEquals(officialShown, column(news.get(), R.id.news_list, R.id.item_title));
        filter.setSelection(1);
        // Entry 1 of the spinner shows only the user feed's items. The list is polled, since it is
        // not rebuilt at once after the selection.
        AppHost.waitFor(() -> column(news.get(), R.id.news_list, R.id.item_title).equals(Arrays.asList("Summer party", "Union elections")));

        shadowOf(news.get()).clickMenuItem(R.id.menu_action_manage_feeds);
        news.pause();
        feeds = open(NewsFeedsActivity.class);
        ((ListView) feeds.get().findViewById(R.id.feedList)).performItemClick(null, 3, 3);
        feeds.pause();
        ActivityController<NewsFeedAddEditActivity> edit = open(NewsFeedAddEditActivity.class);
        // The address field is filled from the chosen feed.
        assertEquals(server.baseUrl() + "/news/union.rss", ((EditText) edit.get().findViewById(R.id.newsFeedUrlField)).getText().toString());
        assertFalse(menu(edit.get()).findItem(R.id.menu_add_newsfeed).isVisible());
        // Saving an address the server cannot serve is refused with the same error as when adding.
        assertEquals(app.getString(R.string.error_checkresource), submit(edit, R.id.newsfeedaddedit_menu_save, server.baseUrl() + "/news/gone.rss"));
        edit.get().findViewById(R.id.deleteFeedButton).performClick();
        // Deleting closes the edit screen at once, with no wait.
        assertTrue(edit.get().isFinishing());
        edit.pause().stop().destroy();
        returnTo(feeds);
        assertEquals(Arrays.asList("Campus News", "Library", "Research"), column(feeds.get(), R.id.feedList, R.id.feed_title));

        feeds.pause().stop().destroy();
        returnTo(news);
        // With the user feed gone the spinner is hidden again, and the official list is as before.
        assertEquals(View.GONE, filter.getVisibility());
        assertEquals(officialShown, column(news.get(), R.id.news_list, R.id.item_title));
    }

    @Test
    public void miscellaneousShowsSectionsInOrderAndOpensAnEntry() throws Exception {
        signInAndWait("Miscellaneous_Last_Update");
        ActivityController<MiscellaneousActivity> misc = openTile(R.string.dashboard_title_misc, MiscellaneousActivity.class);
        // The second entry belongs to the same section as the first, so its header is hidden.
        assertEquals(Arrays.asList("Contact", "", "Library"), column(misc.get(), R.id.miscellaneous_list, R.id.misc_header));
        assertEquals(Arrays.asList("Student office", "IT service", "Opening hours"), column(misc.get(), R.id.miscellaneous_list, R.id.misc_entry));

        ListView list = misc.get().findViewById(R.id.miscellaneous_list);
        // The click goes to the row's inner item view, the one whose click handler opens the
        // entry.
        list.getAdapter().getView(1, null, list).findViewById(R.id.miscellaneous_item).performClick();
        misc.pause();
        ActivityController<WebViewActivity> page = open(WebViewActivity.class);
        // The page title is the entry's name, and the body is the entry's stored text.
        assertEquals("IT service", ((Toolbar) page.get().findViewById(R.id.toolbar)).getTitle().toString());
        assertTrue(shownPage(page.get(), R.id.webView).contains("Phone 0123 456-789"));
        page.pause().stop().destroy();

        misc.resume();
        long before = prefs.getLong("Miscellaneous_Last_Update", 0);
        // result is set up before the refresh starts, so the intent sent when it ends is not
        // missed.
        AtomicReference<Intent> refreshed = result("MISCELLANEOUS");
        misc.get().onRefresh();
        AppHost.waitFor(() -> refreshed.get() != null);
        // The result intent carries a success flag, and the stored timestamp must have moved too.
        assertTrue(refreshed.get().getBooleanExtra("success", false));
        assertTrue(prefs.getLong("Miscellaneous_Last_Update", 0) > before);
    }

    @Test
    public void miscellaneousFallsBackToTheDefaultLanguageTheServerHas() {
        Locale device = Locale.getDefault();
        // The default locale is process-wide, so it is restored in finally even if the wait fails;
        // otherwise later tests would run in French.
        Locale.setDefault(Locale.FRENCH);
        try {
            AtomicReference<Intent> loaded = result("MISCELLANEOUS");
            new MiscellaneousDataTask().execute(app);
            AppHost.waitFor(() -> loaded.get() != null);
        } finally {
            Locale.setDefault(device);
        }
        MiscellaneousDao dao = new MiscellaneousDao(app);
        dao.open();
        Miscellaneous first = (Miscellaneous) dao.getAll().get(0);
        dao.close();
        // The first stored entry is the German text, the language the data falls back to when
        // French is not available.
        assertEquals("Kontakt/Studierendensekretariat", first.name + "/" + first.entryName);
    }

    @Test
    public void rssAndAtomDatesAreReadWithTheirZones() {
        AtomicReference<Intent> loaded = result("NEWS");
        new NewsFeedTask().execute(true, app);
        AppHost.waitFor(() -> loaded.get() != null);
        NewsItemDao dao = new NewsItemDao(app);
        dao.open();
        List<String> dates = new ArrayList<>();
        // Both flags true returns the stored items newest first, which the expected list below
        // follows.
        for (Object item : dao.getByFilter(true, true)) {
            dates.add(String.valueOf(((NewsItem) item).date.getTimeInMillis()));
        }
        dao.close();
        // Yesterday 09:00 and 08:00, two days ago 10:00, four days ago 12:30 and six days ago
        // 15:30, all UTC, whatever zone each feed wrote.
        assertEquals(Arrays.asList(when(1, 9, 0, 0), when(1, 8, 0, 0), when(2, 10, 0, 0), when(4, 12, 30, 0), when(6, 15, 30, 0)), dates);

        // Today at 10:00 +0200 is 08:00 UTC. The day and month names are formatted with Locale.US
        // to match the English names RFC dates use.
        assertEquals(when(0, 8, 0, 0), String.valueOf(DateParser.parseRfc(
                new java.text.SimpleDateFormat("EEE, d MMM yy", Locale.US).format(new Date()) + " 10:00:00 +0200").getTime()));
        // 09:00 at +0100 is also 08:00 UTC, so both parsers apply the offset.
        assertEquals(when(0, 8, 0, 0), String.valueOf(DateParser.parseIso(LocalDate.now() + "T09:00:00.000+0100").getTime()));
        // Text that is not an ISO date gives null rather than an exception.
        assertNull(DateParser.parseIso("yesterday"));
    }

    @Test
    public void failedRefreshesShowTheErrorAndKeepWhatIsStored() {
        AtomicReference<Intent> loaded = result("NEWS");
        new NewsFeedTask().execute(true, app);
        new MiscellaneousDataTask().execute(app);
        // News and miscellaneous data are stored first, so the failing refreshes below have data
        // to keep.
        AppHost.waitFor(() -> loaded.get() != null && prefs.getLong("Miscellaneous_Last_Update", 0) > 0);
        server.stop();

        ActivityController<NewsActivity> news = Robolectric.buildActivity(NewsActivity.class).setup();
        // Setting up the news screen alone starts a refresh, so the error toast comes without an
        // onRefresh call.
        AppHost.waitFor(() -> app.getString(R.string.exError_InvalidResponse).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(((SwipeRefreshLayout) news.get().findViewById(R.id.news_list_refresh_layout)).isRefreshing());
        assertEquals(OFFICIAL_NEWS, column(news.get(), R.id.news_list, R.id.item_title));
        // The stored news timestamp is still zero after the failed refresh.
        assertEquals(0, prefs.getLong("NewsItem_Last_Update", 0));

        // Clears the news error toast, so only a new toast from the miscellaneous refresh can end
        // the next wait.
        ShadowToast.reset();
        ActivityController<MiscellaneousActivity> misc = Robolectric.buildActivity(MiscellaneousActivity.class).setup();
        misc.get().onRefresh();
        AppHost.waitFor(() -> app.getString(R.string.exError_InvalidResponse).equals(ShadowToast.getTextOfLatestToast()));
        // The three stored entries are still listed after the failure.
        assertEquals(3, column(misc.get(), R.id.miscellaneous_list, R.id.misc_entry).size());
    }

    @Test
    public void refreshesEndWhenTheirResultComesWhileAnotherScreenIsInFront() {
        ActivityController<NewsActivity> news = Robolectric.buildActivity(NewsActivity.class).setup();
        ActivityController<MiscellaneousActivity> misc = Robolectric.buildActivity(MiscellaneousActivity.class).setup();
        news.get().onRefresh();
        misc.get().onRefresh();
        // Both screens are paused before their results arrive, so each result reaches a screen
        // that is not in front.
        news.pause();
        misc.pause();
        // The wait ends only when both spinners have stopped, even though neither screen is in
        // front when its result comes.
        AppHost.waitFor(() -> !((SwipeRefreshLayout) news.get().findViewById(R.id.news_list_refresh_layout)).isRefreshing()
                && !((SwipeRefreshLayout) misc.get().findViewById(R.id.misc_list_refresh_layout)).isRefreshing());
        assertEquals(OFFICIAL_NEWS, column(news.get(), R.id.news_list, R.id.item_title));
    }
}
