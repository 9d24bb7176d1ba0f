/*
 * Checks that the Robolectric application is not detected as an instant app, and that
 * PackageHelper.checkPackage accepts the app's own package for the current uid but rejects a
 * different package name.
 */
package appinfo;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Process;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppInfoTest {

    @Test
    public void answersForThisApp() {
        Application app = RuntimeEnvironment.getApplication();
        assertFalse(InstantAppDetector.isInstantApp(app));

        PackageHelper helper = new PackageHelper(app);
        assertTrue(helper.checkPackage(Process.myUid(), app.getPackageName()));
        assertFalse(helper.checkPackage(Process.myUid(), "com.example.other"));
    }
}
