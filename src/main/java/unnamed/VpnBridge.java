package unnamed;

import java.util.Map;

/**
 * The activity's link to the UI: status updates go out as "status" on the "cytatec/vpn" channel.
 */
public final class VpnBridge {
    public final BaseActivity host;

    public VpnBridge(BaseActivity host) {
        this.host = host;
    }

    public final void sendStatus(Map status) {
        host.push("cytatec/vpn", "status", status);
    }
}
