package unnamed;

import android.content.Intent;

import xyz.cytatec.client.MainActivity;

/**
 * Shows the system's VPN consent dialog. The answer arrives in onActivityResult under request
 * code 4101.
 */
public final class PermissionPrompt implements Action {
    public final MainActivity activity;
    public final Intent intent;

    public PermissionPrompt(MainActivity activity, Intent intent) {
        this.activity = activity;
        this.intent = intent;
    }

    @Override
    public final void perform() {
        activity.startActivityForResult(intent, 4101);
    }
}
