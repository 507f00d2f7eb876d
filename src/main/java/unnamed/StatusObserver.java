package unnamed;

import android.database.ContentObserver;
import android.os.Handler;

import xyz.cytatec.client.MainActivity;

/**
 * Watches content://<package>.vpn-status. Each change the VPN side announces starts a fresh
 * status poll on the handler's thread.
 */
public final class StatusObserver extends ContentObserver {
    public final MainActivity activity;
    public final int kind;

    public StatusObserver(MainActivity activity, Handler handler, int kind) {
        super(handler);
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    public final void onChange(boolean selfChange) {
        activity.workerHandler.removeCallbacks(activity.pollTask);
        activity.attempts = 0;
        activity.pollTask.run();
    }
}
