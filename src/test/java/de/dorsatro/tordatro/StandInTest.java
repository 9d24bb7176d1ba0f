package de.dorsatro.tordatro;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import de.dorsatro.tordatro.activities.DashboardActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.util.List;
import java.util.function.Predicate;
import java.util.concurrent.atomic.AtomicReference;

import app.database.DatabaseManager;
import app.flags.SessionState;
import app.session.DocumentRepository;
import app.session.RightsService;
import app.tordatro.core.AuthStateManager;
import app.tordatro.core.DataFetcher;
import app.tordatro.core.LocalPreferences;
import app.tordatro.core.RequestManager;
import stubhost.AppHost;
import stubserver.StubServer;

/**
 * Base of the tests that run the app against the stand-in server: a fresh server and a fresh app
 * for each test, on the port that the app's settings name.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class StandInTest {

    protected StubServer server;
    protected Application app;
    protected SharedPreferences prefs;

    @Before
    public void startStandIn() throws Exception {
        // The app and its libraries keep singletons in static fields, which outlive the
        // application of an earlier test in the same JVM; its request queue still runs.
        Field locator = RequestManager.class.getDeclaredField("instance");
        locator.setAccessible(true);
        if (locator.get(null) != null) {
            RequestManager.getInstance().getQueue().stop();
        }
        for (Field field : new Field[] { locator, LocalPreferences.class.getDeclaredField("instance"),
                AuthStateManager.class.getDeclaredField("instance"), DatabaseManager.class.getDeclaredField("instance"),
                DataFetcher.class.getDeclaredField("instance"), RightsService.class.getDeclaredField("instance"),
                DocumentRepository.class.getDeclaredField("instance"), TordaTroApplication.class.getDeclaredField("authService"),
                LocalBroadcastManager.class.getDeclaredField("mInstance") }) {
            field.setAccessible(true);
            field.set(null, null);
        }
        for (Field flag : SessionState.class.getFields()) {
            flag.set(null, false);
        }
        app = RuntimeEnvironment.getApplication();
        prefs = app.getSharedPreferences("tordaTro", 0);
        server = StubServer.start(Uri.parse(app.getString(R.string.urlBase)).getPort(), new File("stubs/data"));
        AppHost.installBrowser(app);
    }

    @After
    public void stopStandIn() {
        server.stop();
    }

    /** Catches the next broadcast of the given request's result. */
    protected AtomicReference<Intent> result(String requestName) {
        AtomicReference<Intent> result = new AtomicReference<>();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                LocalBroadcastManager.getInstance(app).unregisterReceiver(this);
                result.set(intent);
            }
        }, new IntentFilter(requestName));
        return result;
    }

    /** The first view, depth first, that matches. */
    protected static View find(View view, Predicate<View> match) {
        if (match.test(view)) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), match);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Taps the dashboard's tile with the given title, as a finger would. */
    protected static void tapTile(Activity dashboard, int title) {
        ListView rows = dashboard.findViewById(R.id.dashboardItems);
        for (int row = 1; row < rows.getAdapter().getCount(); row++) {
            View view = rows.getAdapter().getView(row, null, rows);
            for (int[] side : new int[][] { { R.id.dashboardTitleLeft, R.id.dashboardTileLeft }, { R.id.dashboardTitleRight, R.id.dashboardTileRight } }) {
                if (((TextView) view.findViewById(side[0])).getText().toString().equals(dashboard.getString(title))) {
                    View tile = view.findViewById(side[1]);
                    tile.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
                    tile.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
                    return;
                }
            }
        }
        throw new AssertionError("No tile " + dashboard.getString(title));
    }

    /** Starts the app and signs in as a new user would; returns the dashboard that opens. */
    protected Activity signIn(String user) throws Exception {
        Activity start = Robolectric.buildActivity(DashboardActivity.class).setup().get();
        Activity dashboard = AppHost.signIn(AppHost.followScreens(start), user);

        // The dashboard's own refresh comes back first, so that the results a test waits for are
        // those of its own requests.
        Field pending = RequestManager.class.getDeclaredField("pendingRequests");
        pending.setAccessible(true);
        long[] quietSince = { System.currentTimeMillis() };
        AppHost.waitFor(() -> {
            try {
                if (!((List<?>) pending.get(RequestManager.getInstance())).isEmpty()) {
                    quietSince[0] = System.currentTimeMillis();
                }
            } catch (IllegalAccessException e) {
                throw new AssertionError(e);
            }
            return System.currentTimeMillis() - quietSince[0] > 500;
        });
        return dashboard;
    }
}
