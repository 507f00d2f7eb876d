package unnamed;

import java.util.Map;

import xyz.cytatec.client.MainActivity;

/**
 * Pushes a status map to the UI from the main thread.
 */
public final class UiTask implements Runnable {
    public final int kind;
    public final MainActivity activity;
    public final Map status;

    public UiTask(int kind, MainActivity activity, Map status) {
        this.kind = kind;
        this.activity = activity;
        this.status = status;
    }

    @Override
    public final void run() {
        VpnBridge bridge = activity.vpnBridge;
        if (bridge != null) bridge.sendStatus(status);
    }
}
