/*
 * Stand-in for the device around the app when it runs in Robolectric (the start command and the
 * tests): a browser that AppAuth can find and that answers its intents by fetching the page from
 * the stand-in server, and a wait that lets the main looper run while background work finishes.
 */
package stubhost;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Looper;

import android.widget.EditText;

import de.dorsatro.tordatro.R;
import de.dorsatro.tordatro.activities.DashboardActivity;
import de.dorsatro.tordatro.activities.LoginActivity;
import de.dorsatro.tordatro.activities.TermsOfUseActivity;

import net.openid.appauth.AuthorizationManagementActivity;
import net.openid.appauth.RedirectUriReceiverActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.function.BooleanSupplier;

public final class AppHost {

    private static final String BROWSER = "org.example.browser";

    private AppHost() { }

    /** Lets the main looper run, its clock going on, until the condition holds; fails after 20 seconds. */
    public static void waitFor(BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("Timed out waiting for the app");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Installs a browser package that answers http and https links, as AppAuth looks for one. */
    public static void installBrowser(Application app) {
        PackageInfo browser = new PackageInfo();
        browser.packageName = BROWSER;
        browser.versionName = "1.0";
        browser.signatures = new Signature[] { new Signature("0102") };
        browser.applicationInfo = new android.content.pm.ApplicationInfo();
        browser.applicationInfo.packageName = BROWSER;
        shadowOf(app.getPackageManager()).installPackage(browser);

        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_BROWSABLE);
        filter.addDataScheme("http");
        filter.addDataScheme("https");
        ResolveInfo info = new ResolveInfo();
        info.filter = filter;
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = BROWSER;
        info.activityInfo.name = BROWSER + ".Browser";
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.fromParts("http", "", null))
                .addCategory(Intent.CATEGORY_BROWSABLE);
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(browserIntent, info);
    }

    /**
     * Opens the page of a browser intent on the stand-in server as the browser would, signing in
     * as the given user where the page asks who it is, and returns the address the page redirects
     * to (null when it does not redirect).
     */
    public static String browse(Intent browserIntent, String user) throws Exception {
        Uri page = browserIntent.getData();
        if (user != null) {
            page = page.buildUpon().appendQueryParameter("login_hint", user).build();
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(page.toString()).openConnection();
        connection.setInstanceFollowRedirects(false);
        connection.getResponseCode();
        String location = connection.getHeaderField("Location");
        connection.disconnect();
        return location;
    }

    /**
     * Plays the part of the system while AppAuth runs a request in the browser: starts AppAuth's
     * management activity from the intent the app started, lets the browser open the page and
     * hands the redirect back to the app through AppAuth's redirect receiver. Returns the finished
     * management activity, whose result goes to the app.
     */
    public static Activity runInBrowser(Intent managementIntent, String user) throws Exception {
        ActivityController<AuthorizationManagementActivity> management =
                Robolectric.buildActivity(AuthorizationManagementActivity.class, managementIntent).setup();
        Intent browserIntent = shadowOf(management.get()).getNextStartedActivity();
        String redirect = browse(browserIntent, user);
        management.pause();

        if (redirect != null) {
            Activity receiver = Robolectric.buildActivity(RedirectUriReceiverActivity.class,
                    new Intent(Intent.ACTION_VIEW, Uri.parse(redirect))).create().get();
            management.newIntent(shadowOf(receiver).getNextStartedActivity());
        }
        management.resume();
        return management.get();
    }

    private static final List<Intent> started = new ArrayList<>();
    private static Application startedIn;

    /** The screens that the app has started and that nobody has opened yet, oldest first. */
    private static List<Intent> startedScreens() {
        Application app = RuntimeEnvironment.getApplication();
        if (startedIn != app) {
            started.clear();
            startedIn = app;
        }
        for (Intent next; (next = shadowOf(app).getNextStartedActivity()) != null; ) {
            started.add(next);
        }
        return started;
    }

    /** Waits for the app to start the given screen and returns the intent it was started with. */
    public static Intent nextStarted(Class<? extends Activity> screen) {
        Intent[] found = new Intent[1];
        waitFor(() -> {
            for (Iterator<Intent> it = startedScreens().iterator(); it.hasNext(); ) {
                Intent next = it.next();
                if (next.getComponent() != null && next.getComponent().getClassName().equals(screen.getName())) {
                    it.remove();
                    found[0] = next;
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    /** Opens, as the system would, each screen of the app that the current one starts. */
    public static Activity followScreens(Activity screen) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        waitFor(() -> true);
        while (!startedScreens().isEmpty()) {
            Intent next = started.remove(0);
            ComponentName component = next.getComponent();
            if (component != null && component.getPackageName().equals(app.getPackageName())) {
                screen = Robolectric.buildActivity(Class.forName(component.getClassName()).asSubclass(Activity.class), next)
                        .setup().get();
            }
            waitFor(() -> true);
        }
        return screen;
    }

    /** Keeps the server that the list offers, as a new user would, and opens the login that follows. */
    public static ActivityController<LoginActivity> chooseServer(Activity serverChoice) {
        waitFor(() -> ((EditText) serverChoice.findViewById(R.id.urlField)).getText().length() > 0);
        serverChoice.findViewById(R.id.configSaveButton).performClick();
        return Robolectric.buildActivity(LoginActivity.class, nextStarted(LoginActivity.class)).setup();
    }

    /** Taps "sign in" and signs in as the user in the browser that AppAuth opens. */
    public static void authorize(LoginActivity login, String user) throws Exception {
        ShadowActivity loginShadow = shadowOf(login);
        while (loginShadow.getNextStartedActivityForResult() != null) {
            // every screen started so far is listed here too
        }
        login.findViewById(R.id.loginButton).performClick();
        ShadowActivity.IntentForResult[] next = new ShadowActivity.IntentForResult[1];
        waitFor(() -> (next[0] = loginShadow.getNextStartedActivityForResult()) != null);
        nextStarted(AuthorizationManagementActivity.class);
        Activity management = runInBrowser(next[0].intent, user);
        loginShadow.receiveResult(next[0].intent, shadowOf(management).getResultCode(),
                shadowOf(management).getResultIntent());
    }

    /**
     * Signs in from the server choice as a new user would: keeps the server the list offers,
     * signs in through AppAuth with the browser stand-in, accepts the terms of use and returns the
     * dashboard that opens.
     */
    public static Activity signIn(Activity serverChoice, String user) throws Exception {
        authorize(chooseServer(serverChoice).get(), user);

        ActivityController<DashboardActivity> dashboard =
                Robolectric.buildActivity(DashboardActivity.class, nextStarted(DashboardActivity.class)).setup();
        ActivityController<TermsOfUseActivity> terms =
                Robolectric.buildActivity(TermsOfUseActivity.class, nextStarted(TermsOfUseActivity.class)).setup();
        dashboard.pause();
        terms.get().findViewById(R.id.acceptTermsButton).performClick();
        dashboard.resume();
        return dashboard.get();
    }
}
