package unnamed;

import android.net.VpnService;

/**
 * API 29+ part of the tunnel setup.
 */
public final class MeteredHelper {
    private MeteredHelper() {
    }

    /**
     * The tunnel is not metered itself; metering follows the underlying network.
     */
    public static void configure(VpnService.Builder builder) {
        builder.setMetered(false);
    }
}
