// Stand-in for the TUN device: under Robolectric, VpnService.Builder.establish() has no system
// VPN service to create the interface. This shadow hands back a real descriptor instead, the read
// end of a pipe, and like the platform gives null while the app has no VPN consent. It also
// parses the builder's address literals, which the platform does with a libcore method the JVM
// lacks. It is listed in src/test/resources/robolectric.properties.
package tun;

import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(VpnService.Builder.class)
public class TunDeviceShadow {
    @RealObject
    VpnService.Builder builder;

    @Implementation
    protected ParcelFileDescriptor establish() {
        if (VpnService.prepare(RuntimeEnvironment.getApplication()) != null) {
            return null;
        }
        try {
            ParcelFileDescriptor[] pipe = ParcelFileDescriptor.createPipe();
            pipe[1].close();
            return pipe[0];
        } catch (IOException e) {
            throw new IllegalStateException("TUN device unavailable", e);
        }
    }

    @Implementation
    protected VpnService.Builder addAddress(String address, int prefixLength) {
        return builder.addAddress(literal(address), prefixLength);
    }

    @Implementation
    protected VpnService.Builder addRoute(String address, int prefixLength) {
        return builder.addRoute(literal(address), prefixLength);
    }

    @Implementation
    protected VpnService.Builder addDnsServer(String address) {
        return builder.addDnsServer(literal(address));
    }

    private static InetAddress literal(String address) {
        // Only literals reach the builder, so getByName does no lookup.
        try {
            return InetAddress.getByName(address);
        } catch (UnknownHostException e) {
            throw new IllegalArgumentException("Bad address");
        }
    }
}
