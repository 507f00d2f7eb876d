// Stand-in for libXray's DialerController, the callback through which the Xray core asks the app
// to keep a socket it opens out of the VPN's own tunnel. The app registers a proxy of it.
package libXray;

import java.net.Socket;

public interface DialerController {
    /** Returns false when the socket could not be protected; the core then does not use it. */
    boolean protect(Socket socket);
}
