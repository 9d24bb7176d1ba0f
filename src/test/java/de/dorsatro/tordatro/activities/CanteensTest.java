/*
 * Robolectric tests that drive the canteen screens and the data import against the local stub
 * server: the canteen list, the details screen with its photo and map, the dishes list, dish
 * details and favourites. Most tests start from the signed-in dashboard through canteens() or
 * dishes(). They then build each further screen from the intent that AppHost recorded as started,
 * since Robolectric launches no activity by itself. serve() swaps the running stub server for one
 * on the same port that serves an edited copy of the data, so the next fetch sees the change. The
 * import tests call DataFetcher directly and read the results back from MenuStore.
 */
package de.dorsatro.tordatro.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;

import de.dorsatro.tordatro.R;
import de.dorsatro.tordatro.StandInTest;
import de.dorsatro.tordatro.models.Additive;
import de.dorsatro.tordatro.models.Canteen;
import de.dorsatro.tordatro.models.Dish;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.stream.Stream;

import javax.imageio.ImageIO;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowToast;

import app.database.MenuStore;
import app.tordatro.core.DataFetcher;
import stubhost.AppHost;
import stubhost.PlayServicesStandIn;
import stubserver.StubServer;

/** Canteens, their details and map, dishes and favourites, against the stand-in server. */
public class CanteensTest extends StandInTest {

    /**
     * Gives each test fresh folders for the data copies made by serve(); JUnit deletes them after
     * the test.
     */
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    /** Signs in, lets the dashboard fetch the canteens and taps its Lunch tile. */
    private CanteensActivity canteens() throws Exception {
        Activity dashboard = signIn("student");
        // Tapping Lunch before the first canteen import has stored its timestamp would open an
        // empty list; 0 is the default while no update has been stored.
        AppHost.waitFor(() -> prefs.getLong("Canteen_Last_Update", 0) > 0);
        tapTile(dashboard, R.string.dashboard_title_lunch);
        // setup() takes the activity through create, start and resume, so the list is filled
        // before it is returned.
        return Robolectric.buildActivity(CanteensActivity.class, AppHost.nextStarted(CanteensActivity.class)).setup().get();
    }

    /** Opens the dishes of the canteen without a menu page and waits for their first refresh. */
    private ActivityController<DishesActivity> dishes() throws Exception {
        ListView canteens = canteens().findViewById(R.id.lv_canteens);
        // Position 1 is the second canteen by name, North Campus Cafeteria, with id 2; the
        // menu-page test shows that this one opens its dishes rather than a web page.
        canteens.performItemClick(row(canteens, 1), 1, 1);
        ActivityController<DishesActivity> dishes =
                Robolectric.buildActivity(DishesActivity.class, AppHost.nextStarted(DishesActivity.class)).setup();
        // Both conditions are needed: the timestamp key ends in the canteen id 2, and the spinner
        // must also have stopped, or the rows could still change.
        AppHost.waitFor(() -> prefs.getLong("Dish_Last_Update_2", 0) > 0
                && !((SwipeRefreshLayout) dishes.get().findViewById(R.id.dishes_swipeRefreshLayout)).isRefreshing());
        return dishes;
    }

    private static View row(ListView list, int position) {
        // Builds the row straight from the adapter with no view to reuse, so a row can be read
        // even if it is not laid out on screen.
        return list.getAdapter().getView(position, null, list);
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private static String text(Activity screen, int id) {
        return text(screen.getWindow().getDecorView(), id);
    }

    private static List<String> rows(ListView list, int id) {
        List<String> texts = new ArrayList<>();
        // Walks adapter positions rather than on-screen children, so the result lists every row in
        // adapter order.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            texts.add(text(row(list, i), id));
        }
        return texts;
    }

    /** Restarts the stand-in on a copy of its data in which the matches of regex in a file are replaced. */
    private void serve(String file, String regex, String replacement) throws Exception {
        Path copy = temp.newFolder().toPath();
        // Files.walk yields stubs/data itself first and then its contents depth first, so each
        // folder is copied as an empty folder before the files inside it.
        try (Stream<Path> data = Files.walk(Paths.get("stubs/data"))) {
            for (Path from : (Iterable<Path>) data::iterator) {
                // Relativizing against "stubs" rather than "stubs/data" keeps the "data/..."
                // prefix, so the copy mirrors the stubs layout.
                Files.copy(from, copy.resolve(Paths.get("stubs").relativize(from).toString()));
            }
        }
        // The keystore lies outside stubs/data, so the walk does not reach it and it is copied on
        // its own.
        Files.createDirectories(copy.resolve("tls"));
        Files.copy(Paths.get("stubs/tls/server.p12"), copy.resolve("tls/server.p12"));
        Path edited = copy.resolve("data/xml/" + file);
        // replaceAll treats regex as a Java pattern, so a replacement can refer back to groups as
        // $1 and $2.
        Files.writeString(edited, Files.readString(edited).replaceAll(regex, replacement));
        // Reusing the port keeps server.baseUrl() and any URL the app already holds pointing at
        // the new server.
        int port = server.port();
        server.stop();
        server = StubServer.start(port, copy.resolve("data").toFile());
    }

    @Test
    public void canteensAreListedByNameAndPullToRefreshReloadsThemOrShowsTheError() throws Exception {
        CanteensActivity canteens = canteens();
        ListView list = canteens.findViewById(R.id.lv_canteens);
        SwipeRefreshLayout pull = canteens.findViewById(R.id.lv_canteen_refresh);
        assertEquals(Arrays.asList("Main Canteen", "North Campus Cafeteria"), rows(list, R.id.canteenTitle));

        // Inserting before the closing tag adds a third canteen; it is listed first because
        // "Castle Bistro" sorts before the others by name.
        serve("canteens.xml", "</canteens>", "<canteen id=\"3\"><name>Castle Bistro</name><businessHours><monday>9-14</monday>"
                + "<tuesday>9-14</tuesday><wednesday>9-14</wednesday><thursday>9-14</thursday><friday>9-14</friday>"
                + "<saturday>-</saturday><sunday>-</sunday></businessHours></canteen></canteens>");
        canteens.onRefresh(); // what pulling the list down calls
        AppHost.waitFor(() -> !pull.isRefreshing());
        assertEquals(Arrays.asList("Castle Bistro", "Main Canteen", "North Campus Cafeteria"), rows(list, R.id.canteenTitle));

        // With (?s) the pattern also matches newlines, so the whole file becomes empty; the app
        // then reports an invalid response and keeps the three rows it already had.
        serve("canteens.xml", "(?s).*", "");
        canteens.onRefresh();
        AppHost.waitFor(() -> !pull.isRefreshing());
        assertEquals(app.getString(R.string.exError_InvalidResponse), ShadowToast.getTextOfLatestToast());
        assertEquals(3, list.getAdapter().getCount());
    }

    @Test
    public void canteenWithMenuUrlOpensTheMenuPageOtherwiseItsDishes() throws Exception {
        ListView list = canteens().findViewById(R.id.lv_canteens);

        // Position 0, Main Canteen, has a menu page; the web view is expected to load dishes_1.xml
        // from the stub server.
        list.performItemClick(row(list, 0), 0, 0);
        WebViewActivity menu = Robolectric.buildActivity(WebViewActivity.class, AppHost.nextStarted(WebViewActivity.class)).setup().get();
        assertEquals(server.baseUrl() + "/xml/dishes_1.xml", shadowOf((WebView) menu.findViewById(R.id.webView)).getLastLoadedUrl());

        list.performItemClick(row(list, 1), 1, 1);
        assertEquals(2, ((Canteen) AppHost.nextStarted(DishesActivity.class).getParcelableExtra("canteen")).canteenId);
    }

    @Test
    @Config(shadows = PlayServicesStandIn.class, instrumentedPackages = "com.google.android.gms.common")
    public void canteenDetailsShowAddressHoursCachedPhotoWebsiteAndMap() throws Exception {
        ListView list = canteens().findViewById(R.id.lv_canteens);
        // The "more" button on a row opens that canteen's details rather than its dishes.
        row(list, 1).findViewById(R.id.canteenMoreButton).performClick();
        Intent details = AppHost.nextStarted(CanteenDetailsActivity.class);
        CanteenDetailsActivity screen = Robolectric.buildActivity(CanteenDetailsActivity.class, details).setup().get();

        assertEquals("Science Park 7\n12347 Campus Town", text(screen, R.id.location));
        assertEquals("Mon: 08:00 - 16:00\nTue: 08:00 - 16:00\nWed: 08:00 - 16:00\nThu: 08:00 - 16:00\nFri: 08:00 - 15:00\n"
                + "Sat: 10:00 - 13:00\nSun: closed", text(screen, R.id.businessHours));
        ImageView photo = screen.findViewById(R.id.iv_photo);
        AppHost.waitFor(() -> photo.getDrawable() != null);
        // 86 is the width of the photo served for this canteen, which shows that the first visit
        // downloaded it.
        assertEquals(86, ((BitmapDrawable) photo.getDrawable()).getBitmap().getWidth());

        screen.findViewById(R.id.visitWebsiteButton).performClick();
        Intent website = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, website.getAction());
        assertEquals(server.baseUrl() + "/xml/canteens.xml", website.getDataString());

        // The second visit shows the stored photo and downloads nothing.
        File stored = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
                app.getString(R.string.app_title_short) + "/.cndownloads/canteens/north-campus-4caf50.png");
        assertTrue(stored.isFile());
        // Overwriting the stored file with a 4x4 image proves that the second screen reads the
        // file: it then shows width 4 instead of 86.
        ImageIO.write(new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB), "png", stored);
        CanteenDetailsActivity again = Robolectric.buildActivity(CanteenDetailsActivity.class, details).setup().get();
        assertEquals(4, ((BitmapDrawable) ((ImageView) again.findViewById(R.id.iv_photo)).getDrawable()).getBitmap().getWidth());

        // "View on map" is offered where Play services is installed, as its stand-in answers.
        screen.findViewById(R.id.view_on_map).performClick();
        CanteenMapActivity map = Robolectric.buildActivity(CanteenMapActivity.class, AppHost.nextStarted(CanteenMapActivity.class)).setup().get();
        // A one-element array lets the callback hand back the map, since a lambda can only capture
        // effectively final locals.
        GoogleMap[] ready = new GoogleMap[1];
        ((SupportMapFragment) map.getSupportFragmentManager().findFragmentById(R.id.canteen_location_map)).getMapAsync(m -> ready[0] = m);
        AppHost.waitFor(() -> ready[0] != null);
        LatLng marker = ready[0].getMarkers().get(0).getPosition();
        assertEquals(1, ready[0].getMarkers().size());
        assertEquals(52.531, marker.latitude, 1e-9);
        assertEquals(13.389, marker.longitude, 1e-9);
        // The camera is expected to centre on the single marker at zoom level 15.
        assertEquals(marker.latitude, ready[0].getCameraTarget().latitude, 1e-9);
        assertEquals(15, ready[0].getCameraZoom(), 0);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // rows as tall as drawn, so the list scrolls
    public void dishesShowByDayWithPricesAndIconsAndReopenAtTodaysFirstDish() throws Exception {
        ActivityController<DishesActivity> dishes = dishes();
        ListView list = dishes.get().findViewById(R.id.dishesListView);

        assertEquals(Arrays.asList("Bagel with cream cheese", "Lentil soup", "Pasta with pesto", "Vegetable curry",
                "Pork schnitzel with fries", "Chickpea stew"), rows(list, R.id.dishName));
        View soup = row(list, 1);
        // Prices are joined as students / officials / guests, with decimal commas.
        assertEquals("1,50 / 2,10 / 2,90", text(soup, R.id.price));
        // The day header shows only on a day's first dish: the soup starts a new day after the
        // bagel, and the pasta falls on the same day as the soup.
        assertEquals(View.VISIBLE, soup.findViewById(R.id.dayHeader).getVisibility());
        assertEquals(View.GONE, row(list, 2).findViewById(R.id.dayHeader).getVisibility());
        // Two additive icons, matching the V and L additives that the details screen lists for
        // this dish.
        assertEquals(2, ((ViewGroup) soup.findViewById(R.id.additives)).getChildCount());

        // A second activity built from the same intent is expected to scroll to today's first
        // dish, the soup at position 1, so the bagel belongs to an earlier day.
        DishesActivity again = Robolectric.buildActivity(DishesActivity.class, dishes.getIntent()).setup().get();
        ListView reopened = again.findViewById(R.id.dishesListView);
        AppHost.waitFor(() -> reopened.getChildCount() > 0);
        assertEquals(1, reopened.getFirstVisiblePosition());
    }

    @Test
    public void dishDetailsShowPricesAndAdditivesAndTheFavouriteIsStarredInTheList() throws Exception {
        ActivityController<DishesActivity> dishes = dishes();
        ListView list = dishes.get().findViewById(R.id.dishesListView);
        list.performItemClick(row(list, 1), 1, 1);
        Intent intent = AppHost.nextStarted(DishDetailsActivity.class);
        // Pausing the list before details open, then resuming it after the star is tapped, lets
        // the list pick up the new favourite when it returns.
        dishes.pause();
        DishDetailsActivity details = Robolectric.buildActivity(DishDetailsActivity.class, intent).setup().get();

        assertEquals("Lentil soup", text(details, R.id.mealName));
        assertEquals(Arrays.asList("1,50", "2,10", "2,90"), Arrays.asList(text(details, R.id.mealPriceStudents),
                text(details, R.id.mealPriceOfficials), text(details, R.id.mealPriceGuests)));
        // Each additive is listed as "id - name", one per line.
        assertEquals("V - vegan\nL - lactose free", text(details, R.id.mealAdditives));
        assertEquals(2, ((ViewGroup) details.findViewById(R.id.dishIcons)).getChildCount());

        details.findViewById(R.id.addToFavorites).performClick();
        dishes.resume();
        assertEquals(View.VISIBLE, row(list, 1).findViewById(R.id.flagIcon).getVisibility());
        // Only the dish that was starred shows the flag; its neighbour on the same day stays
        // unflagged.
        assertEquals(View.GONE, row(list, 2).findViewById(R.id.flagIcon).getVisibility());
    }

    @Test
    public void canteenImportPutsEachDayAtItsWeekdayInAnyOrderAndKeepsAnEmptyDayEmpty() throws Exception {
        // The match holds Monday, Tuesday and Wednesday in order and becomes Tuesday, an empty
        // Wednesday, then Monday. The import must therefore place each day by its tag, not by its
        // position in the file.
        serve("canteens.xml", "(<monday>.*?</monday>)(<tuesday>.*?</tuesday>)<wednesday>.*?</wednesday>", "$2<wednesday></wednesday>$1");
        // The store is read straight after this call, so the assertions rely on load having
        // finished by the time it returns.
        DataFetcher.getInstance().load("GetCanteenData", null);
        MenuStore store = new MenuStore(app);
        store.open();
        ArrayList<Canteen> stored = store.getCanteens();
        store.close();
        assertEquals(2, stored.size());
        assertEquals(Arrays.asList("08:00 - 16:00", "08:00 - 16:00", "", "08:00 - 16:00", "08:00 - 15:00",
                "10:00 - 13:00", "closed"), stored.get(1).businessHours);
    }

    @Test
    public void refreshEndsOnceEvenWhenItsResultComesWhileAnotherScreenIsInFront() throws Exception {
        CanteensActivity canteens = canteens();
        SwipeRefreshLayout pull = canteens.findViewById(R.id.lv_canteen_refresh);
        serve("canteens.xml", "(?s).*", "");
        // Clears the toasts from sign-in and earlier loads, so the count below counts only this
        // refresh.
        ShadowToast.reset();
        canteens.onRefresh();
        // Two refreshes in a row and a pause while the result is pending must still end in a
        // single error toast and a stopped spinner.
        canteens.onRefresh();
        ShadowInstrumentation.getInstrumentation().callActivityOnPause(canteens);
        AppHost.waitFor(() -> !pull.isRefreshing());
        assertEquals(1, ShadowToast.shownToastCount());
    }

    /** The additives of each dish of a canteen as "dish: id name, ...", from the store. */
    private List<String> additives(int canteenId) {
        MenuStore store = new MenuStore(app);
        store.open();
        ArrayList<Dish> dishes = store.getDishes(canteenId);
        store.close();
        List<String> out = new ArrayList<>();
        for (Dish dish : dishes) {
            List<String> names = new ArrayList<>();
            for (Additive additive : dish.additives) {
                names.add(additive.additiveId + " " + additive.name);
            }
            // A dish with no resolved additives gives "name: " with a trailing space, as the first
            // check in the test below expects.
            out.add(dish.name + ": " + String.join(", ", names));
        }
        return out;
    }

    @Test
    public void dishAdditivesResolveInTheGroupOfTheirMenuOnceAdditivesAreLoaded() throws Exception {
        LinkedHashMap<String, Object> north = new LinkedHashMap<>();
        north.put("canteenId", 2);
        LinkedHashMap<String, Object> main = new LinkedHashMap<>();
        main.put("canteenId", 1);

        // Before the additive data is loaded, the pasta at index 2 resolves no additives at all.
        DataFetcher.getInstance().load("GetDishData", north);
        assertEquals("Pasta with pesto: ", additives(2).get(2));

        DataFetcher.getInstance().load("GetAdditiveData", null);
        // Both menus are fetched again after the additives, so their dishes resolve against the
        // stored additive groups.
        DataFetcher.getInstance().load("GetDishData", north);
        DataFetcher.getInstance().load("GetDishData", main);
        assertEquals(Arrays.asList("Bagel with cream cheese: G contains gluten", "Lentil soup: V vegan, L lactose free",
                "Pasta with pesto: G contains gluten, 1 with sweetener", "Vegetable curry: V vegan",
                "Pork schnitzel with fries: G contains gluten", "Chickpea stew: V vegan, L lactose free"), additives(2));
        // Id 1 means "with sweetener" on the north menu but "with colouring" on the main one, so
        // ids are resolved within each menu's additives group.
        assertTrue(additives(1).contains("Chicken curry with rice: 1 with colouring, C chicken"));

        // A menu whose first dish is of another group: each dish keeps the additives of its own group.
        serve("dishes_2.xml", "(?s)(<dishes additivesGroup=\"2\">.*</dishes>)", "<menu><dishes additivesGroup=\"1\"><dish id=\"200\">"
                + "<name>Fries</name><category>Snack</category><day>{today-2}</day><additives><additive>1</additive></additives></dish></dishes>$1</menu>");
        DataFetcher.getInstance().load("GetDishData", north);
        List<String> mixed = additives(2);
        // Fries resolves id 1 in group 1 as colouring, while the soup, now at index 2 behind Fries
        // and the bagel, keeps its group 2 additives.
        assertEquals("Fries: 1 with colouring", mixed.get(0));
        assertEquals("Lentil soup: V vegan, L lactose free", mixed.get(2));
    }
}
