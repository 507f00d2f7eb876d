/*
 * Handles the death of a remote binder by posting a VpnStateRunnable with arguments 2 and 2 to the
 * activity's worker handler, 200 ms later.
 */
package unnamed;

import android.os.IBinder;

import xyz.cytatec.client.MainActivity;

public final class ActivityDeathRecipient implements IBinder.DeathRecipient {

    public final MainActivity activity;

    public final IBinder binder;

    public ActivityDeathRecipient(MainActivity mainActivity, IBinder iBinder) {
        activity = mainActivity;
        binder = iBinder;
    }

    @Override
    public final void binderDied() {
        activity.workerHandler.postDelayed(new VpnStateRunnable(activity, binder, 2, 2), 200L);
    }
}
