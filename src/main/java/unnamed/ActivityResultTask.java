package unnamed;

import android.app.Activity;

import xyz.cytatec.client.MainActivity;

/**
 * The answer to the VPN consent prompt, handled on the worker thread: consent given starts the
 * service, anything else fails the pending call.
 */
public final class ActivityResultTask implements Runnable {
    public final MainActivity activity;
    public final int resultCode;
    public final int kind;

    public ActivityResultTask(MainActivity activity, int resultCode, int kind) {
        this.activity = activity;
        this.resultCode = resultCode;
        this.kind = kind;
    }

    @Override
    public final void run() {
        activity.awaitingPermission = false;
        // An answer that arrives after the call was cancelled or the activity went away is
        // dropped.
        if (activity.destroyed || activity.pendingCallback == null) return;
        if (resultCode == Activity.RESULT_OK) activity.launchService();
        else activity.failWithCode("VPN_PERMISSION_DENIED");
    }
}
