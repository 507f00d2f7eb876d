package unnamed;

import android.app.Activity;
import android.os.IBinder;
import android.view.View;

/**
 * Registers an activity whose window had no token yet once its decor view is attached, then
 * stops listening.
 */
public final class AttachListener implements View.OnAttachStateChangeListener {
    public final WindowComponent component;
    public final Activity activity;

    public AttachListener(WindowComponent component, Activity activity) {
        this.component = component;
        this.activity = activity;
    }

    @Override
    public void onViewAttachedToWindow(View view) {
        view.removeOnAttachStateChangeListener(this);
        IBinder windowToken = view.getWindowToken();
        if (windowToken != null) {
            this.component.register(windowToken, this.activity);
        }
    }

    @Override
    public void onViewDetachedFromWindow(View view) {
    }
}
