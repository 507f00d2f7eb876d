/*
 * Exercises the window layout classes directly, without channels. WindowBackend keeps listener
 * callbacks per activity and registers each activity's window with a WindowComponent built from
 * sidecar layout info. EmptyWindowLayoutSource and the fallback cases deliver the shared empty
 * feature list instead. Further tests check SidecarCompat's posture and feature accessors,
 * stable-insets caching in WindowInsetsImpl, and how WindowBackendImpl switches the light status
 * and navigation bars on a real window.
 */
package unnamed;

import static org.junit.Assert.*;

import android.app.Activity;
import android.graphics.Insets;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowManager;

import androidx.window.sidecar.SidecarDeviceState;
import androidx.window.sidecar.SidecarWindowLayoutInfo;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class WindowLayoutTest {
    private static ListenerCallback receiver(List<WindowLayoutInfo> got) {
        // Each delivered layout info is appended to got, so the list's size counts deliveries.
        return new ListenerCallback(1, (LayoutInfoReceiver) got::add);
    }

    @Test
    public void listenersAreTrackedPerActivity() throws InterruptedException {
        SidecarWindowLayoutInfo device = new SidecarWindowLayoutInfo();
        device.displayFeatures = List.of("fold");
        WindowComponent component = new WindowComponent(device);
        WindowBackend backend = new WindowBackend(component);
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).create();
        Activity activity = controller.get();
        List<WindowLayoutInfo> first = new ArrayList<>();
        List<WindowLayoutInfo> second = new ArrayList<>();
        ListenerCallback one = receiver(first);
        ListenerCallback two = receiver(second);

        // Without a window token yet, the activity is registered when its window attaches.
        backend.addLayoutListener(activity, null, one);
        assertTrue(first.isEmpty());
        // Only after these steps does the pending listener get its single fold layout.
        controller.start().resume().visible();
        assertTrue(component.windows.containsKey(activity));
        assertEquals(List.of("fold"), first.get(0).displayFeatures);
        backend.addLayoutListener(activity, null, two);
        // A second listener on the same activity receives the very same info object, not a newly
        // built one.
        assertSame(first.get(0), second.get(0));
        Activity shown = Robolectric.buildActivity(Activity.class).setup().get();
        List<WindowLayoutInfo> third = new ArrayList<>();
        ListenerCallback three = receiver(third);
        // shown already has a window, so its listener is answered at once. first staying at one
        // entry shows that registering another activity notifies no other listener.
        backend.addLayoutListener(shown, null, three);
        assertEquals(1, third.size());
        assertEquals(1, first.size());
        backend.removeLayoutListener(three);
        assertFalse(component.windows.containsKey(shown));

        backend.removeLayoutListener(one);
        // The activity stays registered while any of its listeners remains; removing the last one
        // unregisters it and leaves no callbacks.
        assertTrue(component.windows.containsKey(activity));
        backend.removeLayoutListener(two);
        assertFalse(component.windows.containsKey(activity));
        assertTrue(backend.callbacks.isEmpty());

        // removing waits for the lock that adding takes
        Thread remover = new Thread(() -> backend.removeLayoutListener(one));
        // The test thread holds the shared static lock, so the remover blocks; it is still alive
        // after 300 ms and finishes once the lock is released.
        WindowBackend.LOCK.lock();
        try {
            remover.start();
            remover.join(300);
            assertTrue(remover.isAlive());
        } finally {
            WindowBackend.LOCK.unlock();
        }
        remover.join();
    }

    @Test
    public void withoutActivityOrTrackerTheLayoutIsEmpty() {
        List<WindowLayoutInfo> got = new ArrayList<>();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        WindowBackend backend = new WindowBackend(new WindowComponent(new SidecarWindowLayoutInfo()));
        // The application is not an activity, and the null component and the empty source have
        // nothing to track. Each of the three listeners is therefore answered once with the empty
        // list.
        backend.addLayoutListener(RuntimeEnvironment.getApplication(), null, receiver(got));
        new WindowBackend(null).addLayoutListener(activity, null, receiver(got));
        new EmptyWindowLayoutSource().addLayoutListener(activity, null, receiver(got));
        assertEquals(3, got.size());
        for (WindowLayoutInfo info : got) {
            assertSame(EmptyWindowLayout.INSTANCE, info.displayFeatures);
        }
        // The backend does not keep the listener added for the application context.
        assertTrue(backend.callbacks.isEmpty());

        FlutterRenderView view = new FlutterRenderView(activity, new EngineState(activity, activity));
        WindowLayoutInfo info = new WindowLayoutInfo(List.of("hinge"));
        // A render view can also serve as a listener: accepting an info stores its feature list on
        // the view.
        new ListenerCallback(0, view).accept(info);
        assertEquals(List.of("hinge"), view.displayFeatures);
    }

    @Test
    public void sidecarPostureAndFeaturesFallBack() {
        SidecarDeviceState state = new SidecarDeviceState();
        SidecarCompat.setPosture(state, 3);
        assertEquals(3, SidecarCompat.getPosture(state));
        // 7 is stored as given, but getPosture reads it as 0, as it does -1, while 3 round-trips
        // unchanged.
        SidecarCompat.setPosture(state, 7);
        assertEquals(7, SidecarCompat.getRawPosture(state));
        assertEquals(0, SidecarCompat.getPosture(state));
        SidecarCompat.setPosture(state, -1);
        assertEquals(0, SidecarCompat.getPosture(state));

        SidecarWindowLayoutInfo info = new SidecarWindowLayoutInfo();
        // Features that were never set come back as the shared empty list; once set, the same list
        // instance is returned.
        assertSame(EmptyWindowLayout.INSTANCE, SidecarCompat.getDisplayFeatures(info));
        info.displayFeatures = List.of("fold");
        assertSame(info.displayFeatures, SidecarCompat.getDisplayFeatures(info));
    }

    @Test
    public void stableInsetsAreCached() {
        WindowInsets platform = new WindowInsets.Builder()
                .setStableInsets(Insets.of(1, 2, 3, 4)).build();
        WindowInsetsImpl impl = new WindowInsetsImpl(null, platform);
        InsetsValue stable = impl.getStableInsets();
        assertEquals(List.of(1, 2, 3, 4), List.of(stable.left, stable.top, stable.right, stable.bottom));
        // The first call converts the platform's stable insets (1, 2, 3, 4) into an InsetsValue
        // and keeps it, so the second call returns the identical object.
        assertSame(stable, impl.getStableInsets());
        InsetsValue set = InsetsValue.of(5, 6, 7, 8);
        impl.setStableInsets(set);
        assertSame(set, impl.getStableInsets());
        // Clearing the override with null makes the next read come from the platform insets again,
        // with bottom 4.
        impl.setStableInsets(null);
        assertEquals(4, impl.getStableInsets().bottom);
    }

    @Test
    public void lightBarsAreSetAndCleared() {
        Window window = Robolectric.buildActivity(Activity.class).setup().get().getWindow();
        // The translucent flags are set first so the test can see that enabling a light bar
        // removes them.
        window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS
                | WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        WindowStyler styler = new WindowBackendImpl(window);

        styler.setLightStatusBar(true);
        styler.setLightNavigationBar(true);
        int flags = window.getAttributes().flags;
        assertEquals(0, flags & (WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS
                | WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION));
        assertNotEquals(0, flags & WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        // The two clears below each remove one bit: 8192 belongs to the status bar setting and 16
        // to the navigation one.
        assertEquals(8192 | 16, window.getDecorView().getSystemUiVisibility() & (8192 | 16));

        styler.setLightStatusBar(false);
        assertEquals(16, window.getDecorView().getSystemUiVisibility() & (8192 | 16));
        styler.setLightNavigationBar(false);
        assertEquals(0, window.getDecorView().getSystemUiVisibility() & (8192 | 16));
        // Clearing the light bars changes only the decor view's visibility bits; the window flags
        // stay as the setters left them.
        assertEquals(flags, window.getAttributes().flags);
    }
}
