package unnamed;

import java.util.concurrent.atomic.AtomicInteger;

import xyz.cytatec.client.CytatecVpnService;

/**
 * Starts the core on a plan's config over the tunnel descriptor; the watchdog times it.
 */
public final class CoreStartTask implements Initializer {
    public final int fd;
    public final ConnectionRequest request;
    public final CytatecVpnService service;

    public CoreStartTask(int fd, ConnectionRequest request, CytatecVpnService service) {
        this.fd = fd;
        this.request = request;
        this.service = service;
    }

    @Override
    public final Object invoke() {
        // 10 leaves out the echo port and the DNS string.
        return XrayController.startXray(this.fd, null, this.request, null, new SocketProtector(this.service, new AtomicInteger(0)), 10);
    }
}
