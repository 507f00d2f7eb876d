// Stand-in for libXray, the Xray core that the app loads as a native library. It is a plain core:
// invoke takes the JSON envelope {"apiVersion":1,"method":...,"payload":...} and answers
// {"success":...,"data":...,"error":...}. It checks the config it is given, keeps its running
// state, connects to the servers its outbounds name when it starts (so a start fails while a
// server cannot be reached), asks the registered dialer controller to protect the sockets it
// opens, and measures a node's delay by connecting to the server that the node config names.
// It moves no tunnel traffic.
package libXray;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class LibXray {
    /** Read by the app to load the class before it calls the core. */
    public static int a;

    private static DialerController dialerController;
    private static DialerController listenerController;
    private static String dns;
    private static boolean running;
    private static JSONObject config;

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
                    running = true;
                    config = started;
                    return reply.put("success", true).toString();
                case "stopXray":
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
     * server an outbound names must accept a connection.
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
            if (server != null) {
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
        int colon = redirect.lastIndexOf(':');
        return InetSocketAddress.createUnresolved(redirect.substring(0, colon), Integer.parseInt(redirect.substring(colon + 1)));
    }

    /** Opens and closes a connection to the server; the socket is protected first when asked. */
    private static void connect(InetSocketAddress server, int timeoutMillis, boolean protect) throws IOException {
        try (Socket socket = new Socket()) {
            if (protect && dialerController != null && !dialerController.protect(socket)) {
                throw new IOException("socket not protected");
            }
            socket.connect(new InetSocketAddress(server.getHostString(), server.getPort()), timeoutMillis);
        }
    }
}
