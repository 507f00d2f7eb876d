// Stand-in for the system VPN manager behind VpnService.setUnderlyingNetworks: under Robolectric
// there is none to take the networks, so the call is refused. Here the manager accepts them, as
// it does for the app that owns the established TUN device. It is listed in
// src/test/resources/robolectric.properties.
package tun;

import android.net.Network;
import android.net.VpnService;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowVpnService;

@Implements(VpnService.class)
public class TunServiceShadow extends ShadowVpnService {
    @Implementation
    protected boolean setUnderlyingNetworks(Network[] networks) {
        return true;
    }
}
