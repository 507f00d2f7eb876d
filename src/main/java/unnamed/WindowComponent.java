package unnamed;

import android.app.Activity;
import android.os.IBinder;

import androidx.window.sidecar.SidecarWindowLayoutInfo;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Tracks the activities whose layout is watched, by window token, and tells the callback the
 * layout that the device's sidecar gives for a window as soon as the window is registered.
 */
public final class WindowComponent implements WindowComponentRef {
    public final SidecarWindowLayoutInfo deviceLayout;
    public final Map<Activity, IBinder> windows = new ConcurrentHashMap<>();
    public volatile SemanticsHolder callback;

    public WindowComponent(SidecarWindowLayoutInfo deviceLayout) {
        this.deviceLayout = deviceLayout;
    }

    public void setCallback(SemanticsHolder callback) {
        this.callback = callback;
    }

    public void register(IBinder windowToken, Activity activity) {
        this.windows.put(activity, windowToken);
        SemanticsHolder callback = this.callback;
        if (callback != null) {
            callback.onWindowLayoutChanged(activity, new WindowLayoutInfo(SidecarCompat.getDisplayFeatures(this.deviceLayout)));
        }
    }

    public void unregister(Activity activity) {
        this.windows.remove(activity);
    }
}
