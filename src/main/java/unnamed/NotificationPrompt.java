package unnamed;

import android.Manifest;

import xyz.cytatec.client.MainActivity;

/**
 * Asks for the notification permission. The answer arrives in onRequestPermissionsResult under
 * request code 4102.
 */
public final class NotificationPrompt implements Action {
    public final MainActivity activity;

    public NotificationPrompt(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void perform() {
        activity.requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, 4102);
    }
}
