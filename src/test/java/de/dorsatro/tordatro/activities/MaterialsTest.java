/*
 * Checks the course-material screens: the list for a course or appointment, the details of one
 * material, downloading its file into the public Downloads folder, opening it, deleting it and
 * losing it on logout. Each screen is built from the intent the screen before it started, taken
 * from AppHost, so the flow runs as a user's taps would. Before every test, external storage is
 * mounted, its root serves as the public directory, and one activity is registered for viewing
 * text/plain, so a downloaded file can be opened. Preference timestamps named by id and type
 * decide whether opening a list asks the server.
 */
package de.dorsatro.tordatro.activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Parcel;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import de.dorsatro.tordatro.R;
import de.dorsatro.tordatro.StandInTest;
import de.dorsatro.tordatro.models.Material;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import app.database.AppointmentDao;
import app.database.EventDao;
import app.database.MaterialStore;
import stubhost.AppHost;

public class MaterialsTest extends StandInTest {

    /**
     * The course's name is the folder its downloads go into and, encoded, a path segment of the
     * content URI handed to the viewer.
     */
    private static final String COURSE = "Algorithms and Data Structures";

    /** A device with mounted storage, whose Downloads folder lies on it as on a phone, and a viewer app. */
    @Before
    public void device() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
        // The component and its filter together let an ACTION_VIEW intent for a text/plain file in
        // the default category resolve to an app.
        ComponentName viewer = new ComponentName("org.example.viewer", "org.example.viewer.View");
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataType("text/plain");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(viewer);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(viewer, filter);
    }

    private ActivityController<MaterialListActivity> openList() {
        // Builds the list from the intent AppHost holds as started for MaterialListActivity.
        return Robolectric.buildActivity(MaterialListActivity.class, AppHost.nextStarted(MaterialListActivity.class)).setup();
    }

    /** Signs in and taps the materials of the student's course from its details screen. */
    private ActivityController<MaterialListActivity> courseMaterials(String courseDataId) throws Exception {
        signIn("student");
        AppHost.waitFor(() -> prefs.getLong("Event_Last_Update", 0) > 0);
        EventDao events = new EventDao(app);
        events.open();
        Intent intent = new Intent(app, EventDetailsActivity.class).putExtra("event", events.getByCourseDataId(courseDataId));
        events.close();
        // Tapping the materials row of the course details starts the list, and openList builds it
        // from that intent.
        Robolectric.buildActivity(EventDetailsActivity.class, intent).setup().get()
                .findViewById(R.id.eventDetailsMaterialView).performClick();
        ActivityController<MaterialListActivity> list = openList();
        // The key, Material_Last_Update_ followed by the course id and _EVENT, gets a value once
        // the list's server load has finished, so the caller starts from loaded rows.
        AppHost.waitFor(() -> prefs.getLong("Material_Last_Update_" + courseDataId + "_EVENT", 0) > 0);
        return list;
    }

    /** Taps the row of the material with this subject and opens the details screen it starts. */
    private ActivityController<MaterialDetailsActivity> details(ActivityController<MaterialListActivity> list, String subject) {
        ListView rows = list.get().findViewById(R.id.Material_List);
        // Rows come from a load that may still be running, so clicks wait for the first one.
        AppHost.waitFor(() -> rows.getAdapter().getCount() > 0);
        for (int i = 0; i < rows.getAdapter().getCount(); i++) {
            if (((Material) rows.getAdapter().getItem(i)).subject.equals(subject)) {
                shadowOf(rows).performItemClick(i);
            }
        }
        // The list goes to the background, and the new screen gets a copy of the intent, written to
        // a parcel and read back, as the system hands it over.
        list.pause();
        // Writing the intent into a parcel and reading it back fails for any extra that cannot be
        // parcelled, so the details screen gets a real copy, not the very objects the list put in.
        Parcel parcel = Parcel.obtain();
        AppHost.nextStarted(MaterialDetailsActivity.class).writeToParcel(parcel, 0);
        // Reading must start at position 0, where writing began.
        parcel.setDataPosition(0);
        return Robolectric.buildActivity(MaterialDetailsActivity.class, Intent.CREATOR.createFromParcel(parcel)).setup();
    }

    private static String text(MaterialDetailsActivity details, int id) {
        return ((TextView) details.findViewById(id)).getText().toString();
    }

    /** Taps the file row and waits until the download is done; returns the file it shows. */
    private static File download(MaterialDetailsActivity details) {
        details.findViewById(R.id.Filename_Layout).performClick();
        // The progress indicator must be visible right after the click, before any wait, so it is
        // shown by the click itself.
        assertEquals(View.VISIBLE, details.findViewById(R.id.Download_Progress).getVisibility());
        // The path view appears only once the file is written; its text is the file's path, which
        // the caller turns into a File.
        AppHost.waitFor(() -> details.findViewById(R.id.Path_View).getVisibility() == View.VISIBLE);
        return new File(text(details, R.id.Path_View));
    }

    private File courseFolder() {
        // Downloads go into Downloads/TordaTro/<course name> on the public storage set up before
        // the test.
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "TordaTro/" + COURSE);
    }

    @Test
    public void appointmentMaterialsShowSubjectAndCategoryAndRefreshWhenOldOrPulled() throws Exception {
        signIn("student");
        // Appointment T1001 is read from the app's database after the timetable update, and its
        // materials button starts the list.
        AppHost.waitFor(() -> prefs.getLong("Appointment_Last_Update", 0) > 0);
        AppointmentDao appointments = new AppointmentDao(app);
        appointments.open();
        Intent intent = new Intent(app, AppointmentDetailsActivity.class).putExtra("appointment", appointments.getByAppointmentId("T1001"));
        appointments.close();
        AppointmentDetailsActivity appointment = Robolectric.buildActivity(AppointmentDetailsActivity.class, intent).setup().get();
        appointment.findViewById(R.id.button_material).performClick();
        ListView rows = openList().get().findViewById(R.id.Material_List);
        // One material belongs to this appointment; its row shows subject and category as separate
        // fields.
        AppHost.waitFor(() -> rows.getAdapter().getCount() == 1);
        View row = rows.getAdapter().getView(0, null, rows);
        assertEquals("Slides week 1", ((TextView) row.findViewById(R.id.material_subject)).getText().toString());
        assertEquals("Slides", ((TextView) row.findViewById(R.id.material_category)).getText().toString());

        // Within 12 hours of the last update the list is only read from the store ...
        String key = "Material_Last_Update_T1001_TIMETABLE";
        long hour = 3600 * 1000;
        // The key here ends in _TIMETABLE, where course lists use _EVENT; 11 hours back is still
        // inside the 12, so opening the list must not reload.
        prefs.edit().putLong(key, System.currentTimeMillis() - 11 * hour).apply();
        appointment.findViewById(R.id.button_material).performClick();
        ActivityController<MaterialListActivity> recent = openList();
        SwipeRefreshLayout pull = recent.get().findViewById(R.id.Material_List_Refresh_Layout);
        // 600 ms of looper time lets any delayed start of a refresh happen before checking that
        // none did.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertFalse(pull.isRefreshing());
        assertEquals(1, ((ListView) recent.get().findViewById(R.id.Material_List)).getAdapter().getCount());

        // ... a pull asks the server again ...
        recent.get().onRefresh();
        // onRefresh turns the spinner on at once, before the server answers.
        assertTrue(pull.isRefreshing());
        AppHost.waitFor(() -> !pull.isRefreshing());
        // A value within the last hour proves the key was rewritten, since the test had put it 11
        // hours back.
        assertTrue(prefs.getLong(key, 0) > System.currentTimeMillis() - hour);

        // ... and so does opening it when the last update is 12 hours old.
        prefs.edit().putLong(key, System.currentTimeMillis() - 13 * hour).apply();
        appointment.findViewById(R.id.button_material).performClick();
        openList();
        // 13 hours back is past the 12, so merely opening the list rewrites the key.
        AppHost.waitFor(() -> prefs.getLong(key, 0) > System.currentTimeMillis() - hour);
    }

    @Test
    public void tappedFileDownloadsIntoTheCoursesFolderAndOpensInAViewer() throws Exception {
        ActivityController<MaterialListActivity> list = courseMaterials("CD100");
        MaterialDetailsActivity details = details(list, "Syllabus").get();
        assertEquals("Syllabus", text(details, R.id.Subject_View));
        assertEquals("Topics and dates of the course", text(details, R.id.Description_View));
        assertEquals("syllabus.txt", text(details, R.id.Filename_View));
        assertEquals(View.GONE, details.findViewById(R.id.Link_Layout).getVisibility());

        File file = download(details);
        // Canonical paths compare the real location, whatever symlinks or relative parts the two
        // paths carry.
        assertEquals(new File(courseFolder(), "syllabus.txt").getCanonicalPath(), file.getCanonicalPath());
        // The file's bytes must equal what the server holds for M100.
        assertArrayEquals(server.materialBytes("M100"), Files.readAllBytes(file.toPath()));
        MaterialStore store = new MaterialStore(app);
        store.open();
        // The material's store row must carry the same absolute path the screen shows.
        for (Object stored : store.getMaterials("CD100", "EVENT")) {
            if (((Material) stored).materialId.equals("M100")) {
                assertEquals(file.getAbsolutePath(), ((Material) stored).pathAndFilename);
            }
        }
        store.close();

        // Back in the list, it holds the stored path.
        list.resume();
        ListView rows = list.get().findViewById(R.id.Material_List);
        for (int i = 0; i < rows.getAdapter().getCount(); i++) {
            Material material = (Material) rows.getAdapter().getItem(i);
            assertEquals(material.materialId.equals("M100"), material.pathAndFilename.length() > 0);
        }

        // With the file already downloaded, a second tap opens it instead: a chooser around an
        // ACTION_VIEW intent.
        details.findViewById(R.id.Filename_Layout).performClick();
        Intent chooser = shadowOf(details).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent view = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("text/plain", view.getType());
        // The data is a content URI of the app's FileProvider under downloads, with the course
        // name encoded, not a file path, and it carries a read grant so the chosen viewer can open
        // it.
        assertEquals("content://de.dorsatro.tordatro.srhgera.GenericFileProvider/downloads/"
                + Uri.encode(COURSE) + "/syllabus.txt", view.getDataString());
        assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test
    public void fileLargerThanOneChunkComesDownByteForByte() throws Exception {
        MaterialDetailsActivity details = details(courseMaterials("CD100"), "Lecture notes").get();
        assertEquals("lecturenotes.bin", text(details, R.id.Filename_View));
        File file = download(details);
        // 60000 bytes span more than one chunk; comparing length and every byte catches a chunk
        // dropped, repeated or cut at a boundary.
        assertEquals(60000, file.length());
        assertArrayEquals(server.materialBytes("M101"), Files.readAllBytes(file.toPath()));
    }

    @Test
    public void deleteAsksFirstThenRemovesTheFileAndItsEmptyFolders() throws Exception {
        ActivityController<MaterialListActivity> list = courseMaterials("CD100");
        File file = download(details(list, "Syllabus").get());
        list.resume();
        // Opened again, the screen finds the stored copy and offers to delete it.
        ActivityController<MaterialDetailsActivity> again = details(list, "Syllabus");
        assertEquals(file.getAbsolutePath(), text(again.get(), R.id.Path_View));
        assertTrue(shadowOf(again.get()).getOptionsMenu().findItem(R.id.action_delete).isVisible());

        shadowOf(again.get()).clickMenuItem(R.id.action_delete);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // Running the looper after the negative button shows that cancelling leaves the file in
        // place.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(file.exists());

        shadowOf(again.get()).clickMenuItem(R.id.action_delete);
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.message_delete_file), ((TextView) confirm.findViewById(android.R.id.message)).getText().toString());
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Confirming removes the file, then the course folder and the TordaTro folder above it,
        // both left empty, and hides the delete item.
        assertFalse(file.exists());
        assertFalse(courseFolder().exists());
        assertFalse(courseFolder().getParentFile().exists());
        assertFalse(shadowOf(again.get()).getOptionsMenu().findItem(R.id.action_delete).isVisible());
    }

    @Test
    public void linkRowOpensTheLink() throws Exception {
        MaterialDetailsActivity details = details(courseMaterials("CD100"), "Course news").get();
        // A link material shows its URL and hides the file row.
        assertEquals(server.baseUrl() + "/news/campus.rss", text(details, R.id.Link_View));
        assertEquals(View.GONE, details.findViewById(R.id.Filename_Layout).getVisibility());

        details.findViewById(R.id.Link_Layout).performClick();
        Intent browser = shadowOf(details).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(server.baseUrl() + "/news/campus.rss", browser.getDataString());

        // Where no app opens links, the user is told so.
        shadowOf(app.getPackageManager()).removePackage("org.example.browser");
        shadowOf(app).checkActivities(true);
        details.findViewById(R.id.Link_Layout).performClick();
        assertEquals(app.getString(R.string.message_cant_find_app_for_open_material), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void logoutRemovesTheDownloadedFiles() throws Exception {
        ActivityController<MaterialListActivity> list = courseMaterials("CD100");
        File file = download(details(list, "Syllabus").get());

        // Logout runs as a user would do it: the settings button, then the dashboard, then the
        // logout screen it starts, which leads to the login screen.
        Robolectric.buildActivity(SettingsActivity.class).setup().get().findViewById(R.id.logoutButton).performClick();
        Robolectric.buildActivity(DashboardActivity.class).setup();
        Robolectric.buildActivity(LogoutActivity.class, AppHost.nextStarted(LogoutActivity.class)).setup();
        assertNotNull(AppHost.nextStarted(LoginActivity.class));
        // The downloaded file and the whole TordaTro folder are gone afterwards.
        assertFalse(file.exists());
        assertFalse(courseFolder().getParentFile().exists());
    }

    @Test
    public void failedDownloadShowsTheErrorLeavesNoFileAndCanBeTriedAgain() throws Exception {
        MaterialDetailsActivity details = details(courseMaterials("CD200"), "Solutions 1").get();
        // Two rounds show that a failure leaves the screen ready for another try: each round shows
        // the progress, gets the unreachable-server toast, then hides the progress and shows the
        // preview image again.
        for (int attempt = 0; attempt < 2; attempt++) {
            // The toast is reset each round so the wait sees this round's toast, not the one
            // before.
            ShadowToast.reset();
            details.findViewById(R.id.Filename_Layout).performClick();
            assertEquals(View.VISIBLE, details.findViewById(R.id.Download_Progress).getVisibility());
            AppHost.waitFor(() -> ShadowToast.getLatestToast() != null);
            assertEquals(app.getString(R.string.error_server_unreachable), ShadowToast.getTextOfLatestToast());
            assertEquals(View.GONE, details.findViewById(R.id.Download_Progress).getVisibility());
            assertEquals(View.VISIBLE, details.findViewById(R.id.Preview_Image).getVisibility());
        }
        assertFalse(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "TordaTro/Databases/solutions-1.txt").exists());
    }

    @Test
    public void downloadNextToAnExistingFileTakesTheNextFreeName() throws Exception {
        ActivityController<MaterialListActivity> list = courseMaterials("CD100");
        // A file of the same name, holding the user's own text, is put into the course folder
        // before downloading.
        courseFolder().mkdirs();
        Files.write(new File(courseFolder(), "syllabus.txt").toPath(), "the user's own".getBytes());

        File file = download(details(list, "Syllabus").get());
        // The download takes the name with -1 before the extension, and the user's file keeps its
        // content.
        assertEquals("syllabus-1.txt", file.getName());
        assertArrayEquals(server.materialBytes("M100"), Files.readAllBytes(file.toPath()));
        assertEquals("the user's own", new String(Files.readAllBytes(new File(courseFolder(), "syllabus.txt").toPath())));
    }
}
