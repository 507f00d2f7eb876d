package unnamed;

import java.net.Socket;
import java.util.concurrent.atomic.AtomicInteger;

import xyz.cytatec.client.CytatecVpnService;

/**
 * Protects the core's sockets through the service, so they stay out of its own tunnel, and counts
 * the requests.
 */
public final class SocketProtector {
    public final CytatecVpnService service;
    public final AtomicInteger protectCount;

    public SocketProtector(CytatecVpnService service, AtomicInteger protectCount) {
        this.service = service;
        this.protectCount = protectCount;
    }

    public final boolean protect(Socket socket) {
        this.protectCount.incrementAndGet();
        return this.service.protect(socket);
    }
}
