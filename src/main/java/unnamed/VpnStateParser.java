package unnamed;

import android.content.Context;
import android.content.Intent;

import xyz.cytatec.client.CytatecVpnService;

public final class VpnStateParser {
    /**
     * The state with this wire name, or null for a null or unknown name.
     */
    public static VpnState parse(String wireName) {
        for (VpnState state : VpnState.values()) {
            if (state.wireName.equals(wireName)) {
                return state;
            }
        }
        return null;
    }

    /** Asks the service to tear the VPN down. */
    public static Intent createStopIntent(Context context) {
        return new Intent(context, CytatecVpnService.class)
                .setAction("xyz.cytatec.client.action.STOP");
    }

    /** Asks the service to restart the core on the pending plan. */
    public static Intent buildRecoverIntent(Context context) {
        return new Intent(context, CytatecVpnService.class)
                .setAction("xyz.cytatec.client.action.RELOAD");
    }

    /**
     * Set by the app's end of the synthetic echo exchange once the echo equals its request; a new
     * listener clears it.
     */
    static volatile boolean echoDone;

    public static boolean echoCompleted() {
        return echoDone;
    }

    /** The key under which a coroutine context holds its Job. */
    public static final kotlin.coroutines.CoroutineContext.Key<Job> KEY = new kotlin.coroutines.CoroutineContext.Key<Job>() {
    };
}
