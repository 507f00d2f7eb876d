package unnamed;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/**
 * The loopback end of the synthetic self-test. It serves one connection: the request line is
 * checked and echoed back, and the exchange counts as completed when the client closes its side
 * after the echo. The flags record how far the exchange got.
 */
public final class SyntheticEchoServer implements Closeable, Runnable {
    public static final String REQUEST = "CYTATEC_SYNTHETIC_ECHO";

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
            if (reader.read() == -1) {
                VpnStateParser.echoDone = true;
            }
        } catch (IOException ignored) {
        }
    }

    @Override
    public final void close() throws IOException {
        this.serverSocket.close();
    }
}
