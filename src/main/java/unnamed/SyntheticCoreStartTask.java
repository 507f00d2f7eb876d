package unnamed;

import java.util.concurrent.atomic.AtomicInteger;

import xyz.cytatec.client.CytatecVpnService;

/**
 * Starts the core on the synthetic config, which sends the tunnel's traffic to the echo listener,
 * then the app's end of the echo exchange. protectCount counts the core's protect requests.
 */
public final class SyntheticCoreStartTask implements Initializer {
    public final int fd;
    public final SyntheticEchoServer probe;
    public final CytatecVpnService service;
    public final AtomicInteger protectCount;

    public SyntheticCoreStartTask(int fd, SyntheticEchoServer probe, CytatecVpnService service, AtomicInteger protectCount) {
        this.fd = fd;
        this.probe = probe;
        this.service = service;
        this.protectCount = protectCount;
    }

    @Override
    public final Object invoke() {
        // 12 leaves out the connection request and the DNS string.
        StopResult result = XrayController.startXray(this.fd, this.probe.serverSocket.getLocalPort(), null, null, new SocketProtector(this.service, this.protectCount), 12);
        // The core runs on the synthetic config: the app's request goes through the tunnel.
        if (result.success) {
            this.probe.sendRequest();
        }
        return result;
    }
}
