/*
 * Tests that LifecycleFragment holds back lifecycle calls until its delegate exists and shows an
 * install view when none can be made. TestFragment never makes a delegate itself: it keeps the
 * listener, so the test decides when the delegate appears. A dynamic proxy stands in for the
 * delegate, recording each method name and returning a fixed view from onCreateView.
 */
package lifecycle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LifecycleFragmentTest {

    /** Keeps the listener it is given; the delegate is reported only when the test says so. */
    static class TestFragment extends LifecycleFragment {
        /**
         * Null until createDelegate runs; the test calls onDelegateCreated on it to hand over the
         * proxy.
         */
        OnDelegateCreatedListener listener;

        @Override
        protected void createDelegate(OnDelegateCreatedListener listener) {
            this.listener = listener;
        }
    }

    @Test
    public void queuedCallsAreReplayedOnceTheDelegateExists() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        View delegateView = new View(activity);
        List<String> calls = new ArrayList<>();
        // Records every delegate call in order; only onCreateView returns something, the view the
        // frame should then contain.
        LifecycleDelegate delegate = (LifecycleDelegate) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{LifecycleDelegate.class}, (proxy, method, args) -> {
                    calls.add(method.getName());
                    return method.getName().equals("onCreateView") ? delegateView : null;
                });
        TestFragment fragment = new TestFragment();
        Bundle state = new Bundle();
        state.putString("room", "A1");

        // These calls come before any delegate exists, so the fragment must queue them.
        fragment.onCreate(state);
        FrameLayout frame = (FrameLayout) fragment.onCreateView(LayoutInflater.from(activity), null, null);
        fragment.onStart();
        fragment.onResume();
        fragment.onPause();
        Bundle out = new Bundle();
        fragment.onSaveInstanceState(out);
        // Saving state works without a delegate and still holds the key passed to onCreate.
        assertEquals("A1", out.getString("room"));
        assertTrue(calls.isEmpty());

        // Reporting the delegate replays the queued calls in order: onCreate, onCreateView and
        // onStart.
        fragment.listener.onDelegateCreated(delegate);
        // The resume was undone by the pause, so it is not replayed.
        assertEquals(List.of("onCreate", "onCreateView", "onStart"), calls);
        // The replayed onCreateView places the delegate's view as the frame's only child.
        assertEquals(1, frame.getChildCount());
        assertSame(delegateView, frame.getChildAt(0));

        fragment.onStop();
        // With the delegate present, calls go straight through, so onStop is the fourth recorded
        // call.
        assertEquals("onStop", calls.get(3));
    }

    @Test
    public void showsTheInstallViewWhenNoDelegateCanBeMade() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // A device with the Play Store but without Play services: the view offers to install them.
        PackageInfo store = new PackageInfo();
        store.packageName = "com.android.vending";
        // Only the store package is installed, so no delegate can be made and the fragment falls
        // back to the install view.
        shadowOf(activity.getPackageManager()).installPackage(store);
        FrameLayout frame = (FrameLayout) new TestFragment().onCreateView(LayoutInflater.from(activity), null, null);

        // The frame holds a column whose first child is the message text.
        ViewGroup column = (LinearLayout) frame.getChildAt(0);
        String message = ((TextView) column.getChildAt(0)).getText().toString();
        assertTrue(message, message.contains("without Google Play services, which are missing"));
        Button install = frame.findViewById(android.R.id.button1);
        assertNotNull(install);
        install.performClick();
        assertEquals("Install", install.getText().toString());
        // Tapping Install starts an intent aimed at the store package that names the Play services
        // package.
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.android.vending", started.getPackage());
        assertTrue(started.getDataString(), started.getDataString().contains("id=com.google.android.gms"));
    }
}
