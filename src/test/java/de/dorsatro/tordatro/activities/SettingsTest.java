/*
 * Checks the settings screen and the screens it opens: the welcome and version labels, the pages
 * shown in the web view, the feedback mail with its attached report, and the background refresh.
 * The background-refresh tests follow one alarm through the alarm shadow. A setting change or a
 * boot broadcast schedules it, and firing it runs a refresh whose results show in stored
 * timestamps and notifications. Network type and message read state are set before each firing,
 * and each firing is followed by a fixed wall-clock wait so the refresh it starts can finish.
 */
package de.dorsatro.tordatro.activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.widget.RadioButton;
import android.widget.Switch;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import de.dorsatro.tordatro.R;
import de.dorsatro.tordatro.StandInTest;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import app.session.BackgroundUpdateReceiver;
import app.session.DiagnosticLog;
import app.tordatro.core.SetMessageStatusRequest;
import stubhost.AppHost;

public class SettingsTest extends StandInTest {

    /**
     * Taps dashboard entry 9 on the signed-in screen, then builds the settings screen from the
     * intent that tap started.
     */
    private Activity openSettings(String user) throws Exception {
        DashboardTest.tap(signIn(user), 9);
        return Robolectric.buildActivity(SettingsActivity.class, AppHost.nextStarted(SettingsActivity.class)).setup().get();
    }

    private <T extends Activity> T open(Activity from, int button, Class<T> screen) {
        // performClick runs the click handler even on a hidden view, which lets the report button
        // be opened below although it is GONE.
        from.findViewById(button).performClick();
        return Robolectric.buildActivity(screen, AppHost.nextStarted(screen)).setup().get();
    }

    private static String page(WebViewActivity web) {
        return shadowOf((WebView) web.findViewById(R.id.webView)).getLastLoadDataWithBaseURL().data;
    }

    @Test
    public void settingsWelcomeTheUserWithRoleAndVersionAndOpenTheirPages() throws Exception {
        Activity settings = openSettings("lecturer");

        // The sign-in keeps the identity server's subject, the user id, as the user name.
        assertEquals("Signed in as lecturer (Instructor)", ((TextView) settings.findViewById(R.id.usernameLabel)).getText().toString());
        assertEquals("TordaTro 1.0", ((TextView) settings.findViewById(R.id.versionLabel)).getText().toString());

        WebViewActivity acknowledgements = open(settings, R.id.acknowledgmentsButton, WebViewActivity.class);
        assertEquals("Acknowledgements", acknowledgements.getIntent().getStringExtra("HeaderTitle"));
        assertTrue(page(acknowledgements).contains("<li>Volley (Apache License 2.0)</li>"));

        WebViewActivity licence = open(settings, R.id.licensAgreementButton, WebViewActivity.class);
        assertEquals("Terms of use", licence.getIntent().getStringExtra("HeaderTitle"));
        assertTrue(page(licence).contains("gives members of Example University access"));
        // The university placeholder must have been replaced in the page text.
        assertFalse(page(licence).contains("%UNIVERSITY%"));

        // The report button shows only in the app named "Anker"; its page is the report.
        assertEquals(View.GONE, settings.findViewById(R.id.diagnosticReportButton).getVisibility());
        WebViewActivity report = open(settings, R.id.diagnosticReportButton, WebViewActivity.class);
        assertEquals("Diagnostic Report", report.getIntent().getStringExtra("HeaderTitle"));
        assertTrue(page(report).contains("TordaTro Diagnostic Report</br></br>"));
    }

    @Test
    public void feedbackMailsTheSupportWithTheDiagnosticReportAttached() throws Exception {
        // On a device the public Downloads folder lies in the external storage directory, where
        // GenericFileProvider's paths look; Robolectric keeps them apart, and FileProvider caches
        // its roots in a static field that outlives the app of an earlier test.
        File downloads = new File(DiagnosticLog.getDiagnosticsPath()).getParentFile().getParentFile();
        // The external storage root becomes the folder above Downloads, so the provider's
        // configured paths resolve to the report file.
        ShadowEnvironment.setExternalStorageDirectory(downloads.getParentFile().toPath());
        // The root cache must be cleared after moving external storage; otherwise roots built for
        // an earlier test's app would be reused.
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();

        Activity feedback = open(openSettings("student"), R.id.feedbackButton, FeedbackActivity.class);
        feedback.findViewById(R.id.send_feedback_button).performClick();

        Intent mail = shadowOf(feedback).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("message/rfc822", mail.getType());
        assertArrayEquals(new String[] { "support@example.org" }, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals("Feedback: TordaTro - Android", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        // The attachment is a content URI from the app's file provider under its downloads path,
        // not a file path.
        assertEquals(Uri.parse("content://de.dorsatro.tordatro.srhgera.GenericFileProvider/downloads/diagnostics-report.txt"),
                mail.getParcelableExtra(Intent.EXTRA_STREAM));
        String report = Files.readString(new File(downloads, "TordaTro/diagnostics-report.txt").toPath());
        // The attached report is read from disk. A student sign-in shows up in it as actor type
        // STD.
        assertTrue(report, report.startsWith("TordaTro Diagnostic Report") && report.contains("\"actorType\" = \"STD\""));
    }

    private ShadowAlarmManager alarms() {
        return shadowOf(app.getSystemService(AlarmManager.class));
    }

    private void assertAlarmIn(long minutes, long before) {
        // Exactly one alarm must exist, so changing the interval replaces the alarm rather than
        // adding one.
        assertEquals(1, alarms().getScheduledAlarms().size());
        ShadowAlarmManager.ScheduledAlarm alarm = alarms().peekNextScheduledAlarm();
        assertEquals(BackgroundUpdateReceiver.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
        // Subtracting the interval gives the time the alarm was set. With before = 1,000 ms and 30
        // minutes, the trigger must lie between 1,801,000 ms and now plus 1,800,000 ms.
        long due = alarm.getTriggerAtMs() - minutes * 60000;
        assertTrue(due + " " + before, due >= before && due <= System.currentTimeMillis());
    }

    @Test
    public void backgroundRefreshSettingsScheduleTheAlarmAtTheChosenInterval() throws Exception {
        Activity settings = openSettings("student");
        Activity background = open(settings, R.id.backgroundTransferSettingsButton, BackgroundRefreshSettingsActivity.class);
        // The interval and Wi-Fi options stay hidden until background refresh is turned on.
        assertEquals(View.GONE, background.findViewById(R.id.backgroundRefreshOptions).getVisibility());

        long before = System.currentTimeMillis();
        background.findViewById(R.id.backgroundRefresh).performClick();
        assertTrue(prefs.getBoolean("backgroundRefreshActive", false));
        assertEquals(View.VISIBLE, background.findViewById(R.id.backgroundRefreshOptions).getVisibility());
        // Turning it on schedules the alarm at 30 minutes, the interval chosen when none has been
        // picked.
        assertAlarmIn(30, before);

        background.findViewById(R.id.quater_hour).performClick();
        assertAlarmIn(15, before);
        background.findViewById(R.id.hour).performClick();
        assertAlarmIn(60, before);
        background.findViewById(R.id.wifiOnlySwitch).performClick();
        // The Wi-Fi switch is on by default here, so one tap turns it off.
        assertFalse(prefs.getBoolean("backgroundRefreshWifi", true));

        Activity reopened = open(settings, R.id.backgroundTransferSettingsButton, BackgroundRefreshSettingsActivity.class);
        // A freshly built screen reads the choices back from the stored prefs.
        assertTrue(((RadioButton) reopened.findViewById(R.id.hour)).isChecked());
        assertFalse(((Switch) reopened.findViewById(R.id.wifiOnlySwitch)).isChecked());

        reopened.findViewById(R.id.backgroundRefresh).performClick();
        assertFalse(prefs.getBoolean("backgroundRefreshActive", true));
        // Turning refresh off cancels the alarm.
        assertEquals(0, alarms().getScheduledAlarms().size());
    }

    private void network(int type) {
        // Reports a connected network of the given type, which the background refresh checks
        // before loading.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
    }

    /** Fires the next alarm and lets what it starts finish. */
    private void fireAlarm() {
        long before = System.currentTimeMillis();
        alarms().fireAlarm(alarms().peekNextScheduledAlarm());
        // Waits until over 1,500 ms of wall time have passed, giving the work the alarm started
        // time to finish.
        AppHost.waitFor(() -> System.currentTimeMillis() - before > 1500);
    }

    private void setReadOnServer(boolean read) {
        AtomicReference<Intent> done = result("SETMESSAGESTATUS");
        // Sets the read state of message "501" on the server, then waits for the request's result,
        // so the next refresh sees the change.
        new SetMessageStatusRequest("501", read).send();
        AppHost.waitFor(() -> done.get() != null);
    }

    @Test
    public void bootSchedulesTheAlarmWhichRefreshesOverWifiAndNotifiesNewMessages() throws Exception {
        signIn("student");
        // Both message and appointment data must have been loaded once before the boot broadcast.
        AppHost.waitFor(() -> prefs.getLong("Message_Last_Update", 0) > 0 && prefs.getLong("Appointment_Last_Update", 0) > 0);
        NotificationManager notifications = app.getSystemService(NotificationManager.class);

        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        AppHost.waitFor(() -> true);
        // A boot with background refresh turned off schedules nothing.
        assertEquals(0, alarms().getScheduledAlarms().size());
        prefs.edit().putBoolean("backgroundRefreshActive", true).apply();
        long before = System.currentTimeMillis();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        AppHost.waitFor(() -> true);
        assertAlarmIn(30, before);

        // Read on the server: the refresh lowers the unread count, which needs no notification.
        setReadOnServer(true);
        network(ConnectivityManager.TYPE_WIFI);
        long messages = prefs.getLong("Message_Last_Update", 0);
        long appointments = prefs.getLong("Appointment_Last_Update", 0);
        before = System.currentTimeMillis();
        fireAlarm();
        // On Wi-Fi the alarm refreshes both messages and appointments, then schedules itself
        // again.
        assertTrue(prefs.getLong("Message_Last_Update", 0) > messages && prefs.getLong("Appointment_Last_Update", 0) > appointments);
        assertAlarmIn(30, before);
        assertNull(shadowOf(notifications).getNotification(4711));

        // Unread again on the server, but the phone is on mobile data and only Wi-Fi may be used.
        setReadOnServer(false);
        network(ConnectivityManager.TYPE_MOBILE);
        messages = prefs.getLong("Message_Last_Update", 0);
        before = System.currentTimeMillis();
        fireAlarm();
        // With only Wi-Fi allowed, mobile data skips the refresh, so the timestamp stays put, yet
        // the next alarm is still scheduled.
        assertEquals(messages, prefs.getLong("Message_Last_Update", 0));
        assertAlarmIn(30, before);
        assertNull(shadowOf(notifications).getNotification(4711));

        network(ConnectivityManager.TYPE_WIFI);
        fireAlarm();
        // The unread message found on the next Wi-Fi refresh raises a notification carrying the
        // count.
        assertEquals("1 unread message", shadowOf(notifications).getNotification(4711).extras.getString("android.text"));

        Robolectric.buildActivity(DashboardActivity.class).setup();
        // Opening the dashboard removes the notification.
        assertNull(shadowOf(notifications).getNotification(4711));
    }
}
