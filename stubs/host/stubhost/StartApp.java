/*
 * The start of the app in its host, Robolectric: starts the stand-in server, builds the
 * application and the manifest's launcher activity, follows the screens that it opens, and prints
 * what the screen shows and saves a picture of it (target/screen.png). With -Dapp.user=<username>
 * it goes on through server choice, sign-in (the browser stand-in answers AppAuth) and the terms
 * of use, as a new user would, and shows the dashboard. Run by the README's start command.
 */
package stubhost;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = PlayServicesStandIn.class, instrumentedPackages = "com.google.android.gms.common")
public class StartApp {

    @Test
    public void start() throws Exception {
        StubServer server = StubServer.start(StubServer.DEFAULT_PORT, new File("stubs/data"));
        try {
            Application app = RuntimeEnvironment.getApplication();
            AppHost.installBrowser(app);

            Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            ResolveInfo main = app.getPackageManager().resolveActivity(launcher, 0);
            Activity screen = Robolectric.buildActivity(
                    Class.forName(main.activityInfo.name).asSubclass(Activity.class), launcher).setup().get();
            screen = AppHost.followScreens(screen);

            String user = System.getProperty("app.user");
            if (user != null) {
                screen = AppHost.signIn(screen, user);
            }
            // lets the requests that the screen starts come back before it is shown
            long settled = System.currentTimeMillis() + 3000;
            AppHost.waitFor(() -> System.currentTimeMillis() > settled);
            show(screen);
        } finally {
            server.stop();
        }
    }

    private static void show(Activity screen) throws Exception {
        View root = screen.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);

        System.out.println("Screen: " + screen.getClass().getName());
        printTexts(root);

        Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File picture = new File("target/screen.png");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Picture: " + picture.getAbsolutePath());
    }

    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i));
            }
        }
    }
}
