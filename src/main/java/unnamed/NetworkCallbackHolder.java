package unnamed;

import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;

import xyz.cytatec.client.CytatecVpnService;

/**
 * The service's network callback. On every report the preferred usable network is worked out
 * again and handed on with the one in use; onNetworkChanged drops reports that change nothing.
 */
public final class NetworkCallbackHolder extends ConnectivityManager.NetworkCallback {
    public final CytatecVpnService service;

    public NetworkCallbackHolder(CytatecVpnService service) {
        this.service = service;
    }

    @Override
    public final void onAvailable(Network network) {
        update();
    }

    @Override
    public final void onLost(Network network) {
        update();
    }

    @Override
    public final void onCapabilitiesChanged(Network network, NetworkCapabilities capabilities) {
        update();
    }

    public final synchronized void update() {
        CytatecVpnService service = this.service;
        CytatecVpnService.onNetworkChanged(service, new UnderlyingNetworkChange(service.underlyingNetwork, service.refreshNetworks()));
    }
}
