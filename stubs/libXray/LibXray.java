// Stand-in for libXray, the Xray core that the app loads as a native library. It is a plain core:
// invoke takes the JSON envelope {"apiVersion":1,"method":...,"payload":...} and answers
// {"success":...,"data":...,"error":...}. It checks the config it is given, keeps its running
// state, connects to the node servers its outbounds name (vnext / servers) when it starts (so a
// start fails while a node cannot be reached), asks the registered dialer controller to protect
// the sockets it opens, and measures a node's delay by connecting to the server that the node
// config names. It moves no IP packets: while a config with a tun inbound runs, the tunnel's entry
// is a loopback listener at the address that the setting libxray.tun.entry ("host:port") gives,
// and each stream it accepts is relayed both ways to the server of the routed outbound (a freedom
// redirect's target, dialed per stream, or the node's server) on a protected socket. stopXray
// closes the entry and returns once its acceptor has ended, so that the entry's port is free (an
// interrupt does not cut that wait short).
package libXray;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class LibXray {
    // read by the relays' threads too
    private static volatile DialerController dialerController;
    private static DialerController listenerController;
    private static String dns;
    private static boolean running;
    private static JSONObject config;
    private static ServerSocket entry;
    private static Thread acceptor;

    private LibXray() {
    }

    public static synchronized void registerDialerController(DialerController controller) {
        dialerController = controller;
    }

    public static synchronized void registerListenerController(DialerController controller) {
        listenerController = controller;
    }

    public static synchronized void setDNS(DialerController controller, String server) {
        dns = server;
    }

    public static synchronized void resetDNS() {
        dns = null;
    }

    public static synchronized String invoke(String request) {
        JSONObject reply = new JSONObject();
        try {
            JSONObject envelope = new JSONObject(request);
            JSONObject payload = envelope.optJSONObject("payload");
            if (envelope.optInt("apiVersion") != 1 || payload == null) {
                return reply.put("success", false).put("error", "unsupported request").toString();
            }
            switch (envelope.optString("method")) {
                case "runXrayFromJson":
                    if (running) {
                        return reply.put("success", false).put("error", "already running").toString();
                    }
                    JSONObject started = new JSONObject(payload.getString("configJSON"));
                    check(started);
                    JSONArray inbounds = started.getJSONArray("inbounds");
                    String address = System.getProperty("libxray.tun.entry");
                    for (int i = 0; i < inbounds.length(); i++) {
                        if (inbounds.getJSONObject(i).getString("protocol").equals("tun") && address != null) {
                            entry = openEntry(address, server(outbound(started, routedTag(started, inbounds.getJSONObject(i).optString("tag")))));
                        }
                    }
                    running = true;
                    config = started;
                    return reply.put("success", true).toString();
                case "stopXray":
                    if (entry != null) {
                        entry.close();
                        while (acceptor.isAlive()) {
                            Thread.yield();
                        }
                        entry = null;
                    }
                    running = false;
                    config = null;
                    return reply.put("success", true).toString();
                case "getXrayState":
                    return reply.put("success", true).put("data", new JSONObject().put("running", running)).toString();
                case "pingBatch":
                    JSONArray configs = payload.getJSONArray("configs");
                    int timeoutMillis = payload.optInt("timeout", 6) * 1000;
                    JSONArray results = new JSONArray();
                    for (int i = 0; i < configs.length(); i++) {
                        JSONObject entry = configs.getJSONObject(i);
                        try {
                            JSONObject node = new JSONObject(new String(Files.readAllBytes(new File(entry.getString("configPath")).toPath()), "UTF-8"));
                            long begin = System.nanoTime();
                            connect(server(outbound(node, entry.getString("outboundTag"))), timeoutMillis, running);
                            // whole milliseconds, rounded up
                            results.put(new JSONObject().put("success", true).put("delay", (System.nanoTime() - begin + 999_999L) / 1_000_000L));
                        } catch (IOException | JSONException | RuntimeException e) {
                            results.put(new JSONObject().put("success", false).put("delay", 0).put("error", String.valueOf(e.getMessage())));
                        }
                    }
                    return reply.put("success", true).put("data", new JSONObject().put("results", results)).toString();
                default:
                    return reply.put("success", false).put("error", "unknown method").toString();
            }
        } catch (IOException | JSONException | RuntimeException e) {
            try {
                return new JSONObject().put("success", false).put("error", String.valueOf(e.getMessage())).toString();
            } catch (JSONException unreachable) {
                throw new IllegalStateException(unreachable);
            }
        }
    }

    /**
     * A config needs inbounds and outbounds that each name a protocol, a tun inbound needs an open
     * descriptor under env "xray.tun.fd", routing rules must name existing outbounds, and every
     * node server an outbound names must accept a connection.
     */
    private static void check(JSONObject started) throws JSONException, IOException {
        JSONArray inbounds = started.getJSONArray("inbounds");
        JSONArray outbounds = started.getJSONArray("outbounds");
        if (inbounds.length() == 0 || outbounds.length() == 0) {
            throw new JSONException("no inbounds or outbounds");
        }
        for (int i = 0; i < inbounds.length(); i++) {
            if (inbounds.getJSONObject(i).getString("protocol").equals("tun")) {
                String fd = started.getJSONObject("env").getString("xray.tun.fd");
                if (!new File("/proc/self/fd/" + Integer.parseInt(fd)).exists()) {
                    throw new IOException("tun descriptor " + fd + " is not open");
                }
            }
        }
        Set<String> tags = new HashSet<>();
        for (int i = 0; i < outbounds.length(); i++) {
            outbounds.getJSONObject(i).getString("protocol");
            tags.add(outbounds.getJSONObject(i).optString("tag"));
        }
        JSONObject routing = started.optJSONObject("routing");
        JSONArray rules = routing != null ? routing.optJSONArray("rules") : null;
        for (int i = 0; rules != null && i < rules.length(); i++) {
            if (!tags.contains(rules.getJSONObject(i).getString("outboundTag"))) {
                throw new JSONException("unknown outbound " + rules.getJSONObject(i).getString("outboundTag"));
            }
        }
        for (int i = 0; i < outbounds.length(); i++) {
            InetSocketAddress server = server(outbounds.getJSONObject(i));
            if (server != null && !outbounds.getJSONObject(i).getString("protocol").equals("freedom")) {
                connect(server, 3000, true);
            }
        }
    }

    private static JSONObject outbound(JSONObject node, String tag) throws JSONException {
        JSONArray outbounds = node.getJSONArray("outbounds");
        for (int i = 0; i < outbounds.length(); i++) {
            if (tag.equals(outbounds.getJSONObject(i).optString("tag"))) {
                return outbounds.getJSONObject(i);
            }
        }
        throw new JSONException("no outbound " + tag);
    }

    /**
     * The outbound that the tun inbound's streams take: the first rule for that inbound with no
     * ip, port or domain condition (a stream's destination is not known here), else the first
     * outbound.
     */
    private static String routedTag(JSONObject started, String inboundTag) throws JSONException {
        JSONObject routing = started.optJSONObject("routing");
        JSONArray rules = routing != null ? routing.optJSONArray("rules") : null;
        for (int i = 0; rules != null && i < rules.length(); i++) {
            JSONObject rule = rules.getJSONObject(i);
            JSONArray inbound = rule.optJSONArray("inboundTag");
            boolean forTun = inbound == null;
            for (int j = 0; inbound != null && j < inbound.length(); j++) {
                forTun |= inboundTag.equals(inbound.getString(j));
            }
            if (forTun && !rule.has("ip") && !rule.has("port") && !rule.has("domain")) {
                return rule.getString("outboundTag");
            }
        }
        return started.getJSONArray("outbounds").getJSONObject(0).optString("tag");
    }

    /** Listens at the tunnel's entry; each stream is relayed to the server, or closed without one. */
    private static ServerSocket openEntry(String address, InetSocketAddress server) throws IOException {
        InetSocketAddress at = hostPort(address);
        ServerSocket listener = new ServerSocket();
        listener.setReuseAddress(true);
        listener.bind(new InetSocketAddress(at.getHostString(), at.getPort()));
        acceptor = new Thread(() -> {
            while (true) {
                try {
                    Socket stream = listener.accept();
                    Thread relay = new Thread(() -> relay(stream, server), "libxray-relay");
                    relay.setDaemon(true);
                    relay.start();
                } catch (IOException closed) {
                    return;
                }
            }
        }, "libxray-tun-entry");
        acceptor.setDaemon(true);
        acceptor.start();
        return listener;
    }

    /** Carries one stream both ways to the server on a socket that is protected first. */
    private static void relay(Socket stream, InetSocketAddress server) {
        try (stream; Socket outbound = server != null ? dial(server, 3000, true) : null) {
            if (outbound == null) {
                return;
            }
            Thread back = new Thread(() -> copy(outbound, stream), "libxray-relay-back");
            back.setDaemon(true);
            back.start();
            copy(stream, outbound);
            back.join();
        } catch (IOException | InterruptedException ended) {
            // The stream ends with its sockets.
        }
    }

    /** Copies until the end of one side's input, then ends the other side's output. */
    private static void copy(Socket from, Socket to) {
        try {
            from.getInputStream().transferTo(to.getOutputStream());
            to.shutdownOutput();
        } catch (IOException ended) {
            // A closed socket ends the copy.
        }
    }

    /** The server an outbound connects to: vnext or servers, or a freedom redirect; else null. */
    private static InetSocketAddress server(JSONObject outbound) throws JSONException {
        JSONObject settings = outbound.optJSONObject("settings");
        if (settings == null) {
            return null;
        }
        JSONArray servers = settings.has("vnext") ? settings.getJSONArray("vnext") : settings.optJSONArray("servers");
        if (servers != null) {
            JSONObject server = servers.getJSONObject(0);
            return InetSocketAddress.createUnresolved(server.getString("address"), server.getInt("port"));
        }
        String redirect = settings.optString("redirect", null);
        if (redirect == null) {
            return null;
        }
        return hostPort(redirect);
    }

    /** An unresolved address from "host:port". */
    private static InetSocketAddress hostPort(String text) {
        int colon = text.lastIndexOf(':');
        return InetSocketAddress.createUnresolved(text.substring(0, colon), Integer.parseInt(text.substring(colon + 1)));
    }

    /** Opens and closes a connection to the server; the socket is protected first when asked. */
    private static void connect(InetSocketAddress server, int timeoutMillis, boolean protect) throws IOException {
        dial(server, timeoutMillis, protect).close();
    }

    /** Opens a connection to the server; the socket is protected first when asked. */
    private static Socket dial(InetSocketAddress server, int timeoutMillis, boolean protect) throws IOException {
        Socket socket = new Socket();
        try {
            if (protect && dialerController != null && !dialerController.protect(socket)) {
                throw new IOException("socket not protected");
            }
            socket.connect(new InetSocketAddress(server.getHostString(), server.getPort()), timeoutMillis);
            return socket;
        } catch (IOException e) {
            socket.close();
            throw e;
        }
    }
}
