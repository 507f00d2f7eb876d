package unnamed;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import xyz.cytatec.client.CytatecVpnService;

/**
 * Both ends of the synthetic self-test. The loopback listener serves one connection: the request
 * line is checked and echoed back; the flags record how far the exchange got. The app's end,
 * started once the core runs on the synthetic config, sends the request through the tunnel to the
 * synthetic test address at the listener's port, and the exchange counts as completed when the
 * echo equals the request.
 */
public final class SyntheticEchoServer implements Closeable, Runnable {
    public static final String REQUEST = "CYTATEC_SYNTHETIC_ECHO";
    /** Routed into the tunnel; the setting cytatec.probe.192.0.2.1 ("host:port") points it elsewhere. */
    public static final String ADDRESS = "192.0.2.1";

    public final ServerSocket serverSocket;
    public volatile boolean reached;
    public volatile boolean requestValid;
    public volatile boolean responseSent;

    public SyntheticEchoServer(ServerSocket serverSocket) {
        this.serverSocket = serverSocket;
        VpnStateParser.echoDone = false;
        Thread thread = new Thread(this, "cytatec-synthetic-echo");
        thread.setDaemon(true);
        thread.start();
    }

    @Override
    public final void run() {
        // accept gives up after the listener's timeout; closing the listener also ends it.
        try (Socket socket = this.serverSocket.accept()) {
            this.reached = true;
            socket.setSoTimeout(this.serverSocket.getSoTimeout());
            BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
            String request = reader.readLine();
            if (!REQUEST.equals(request)) {
                return;
            }
            this.requestValid = true;
            OutputStream output = socket.getOutputStream();
            output.write((request + "\n").getBytes(StandardCharsets.UTF_8));
            output.flush();
            this.responseSent = true;
        } catch (IOException ignored) {
        }
    }

    /** Starts the app's end of the exchange, which closes its connection when it ends. */
    public final void sendRequest() {
        Thread thread = new Thread(() -> {
            try (Socket socket = new Socket()) {
                int timeout = this.serverSocket.getSoTimeout();
                socket.connect(CytatecVpnService.probeAddress(ADDRESS, this.serverSocket.getLocalPort()), timeout);
                socket.setSoTimeout(timeout);
                OutputStream output = socket.getOutputStream();
                output.write((REQUEST + "\n").getBytes(StandardCharsets.UTF_8));
                output.flush();
                BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
                if (REQUEST.equals(reader.readLine())) {
                    VpnStateParser.echoDone = true;
                }
            } catch (IOException ignored) {
            }
        }, "cytatec-synthetic-request");
        thread.setDaemon(true);
        thread.start();
    }

    @Override
    public final void close() throws IOException {
        this.serverSocket.close();
    }
}
