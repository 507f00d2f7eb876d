package unnamed;

import android.content.Context;
import android.net.Uri;

import java.util.Map;

import xyz.cytatec.client.MainActivity;

/**
 * The activity's work on its worker thread. kind 0 runs on pause, 1 polls the status, 2 follows
 * the notification permission answer, 3 runs on destroy and 4 on resume.
 */
public final class ActivityTask implements Runnable {
    public final MainActivity activity;
    public final int kind;

    public ActivityTask(MainActivity activity, int kind) {
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                // The status is watched only while the activity is in front. A pause while the
                // VPN consent is awaited means its dialog is showing.
                if (activity.observerRegistered) {
                    activity.getContentResolver().unregisterContentObserver(activity.statusObserver);
                    activity.observerRegistered = false;
                }
                activity.workerHandler.removeCallbacks(activity.pollTask);
                if (activity.awaitingPermission) activity.prompted = true;
                return;
            case 1: {
                if (activity.destroyed) return;
                Map<String, Object> status = activity.queryStatus();
                if (Boolean.TRUE.equals(status.get("ok"))) {
                    activity.mainHandler.post(new UiTask(0, activity, status));
                }
                // While the state is still moving, the status is polled again every 500 ms, at
                // most 60 times in a row (30 s).
                VpnState state = VpnStateParser.parse(status.get("state") instanceof String
                        ? (String) status.get("state") : null);
                boolean busy = state == VpnState.REQUESTING_PERMISSION || state == VpnState.CONNECTING
                        || state == VpnState.RECOVERING || state == VpnState.DISCONNECTING;
                if (busy && activity.attempts < 60) {
                    activity.attempts++;
                    activity.workerHandler.postDelayed(activity.pollTask, 500L);
                } else {
                    activity.attempts = 0;
                }
                return;
            }
            case 2:
                // The prompt is offered once whatever the answer; the VPN permission follows
                // either way, since notifications are not needed for the tunnel.
                activity.getPreferences(Context.MODE_PRIVATE).edit()
                        .putBoolean("notification_prompted_v1", true).apply();
                activity.requestVpnPermission();
                return;
            case 3:
                // A call still pending when the activity goes away is answered CANCELLED.
                activity.unlinkDeathRecipient();
                activity.completePending(MainActivity.buildResult(false, "CANCELLED"));
                return;
            default:
                if (!activity.observerRegistered && !activity.destroyed) {
                    activity.getContentResolver().registerContentObserver(
                            Uri.parse("content://" + activity.getPackageName() + ".vpn-status"),
                            false, activity.statusObserver);
                    activity.observerRegistered = true;
                }
                // Back from the consent dialog without its answer: the consent was not given.
                if (activity.awaitingPermission && activity.prompted && activity.pendingCallback != null) {
                    activity.failWithCode("VPN_PERMISSION_DENIED");
                    return;
                }
                activity.workerHandler.removeCallbacks(activity.pollTask);
                activity.attempts = 0;
                activity.pollTask.run();
        }
    }
}
