package unnamed;

import android.os.Bundle;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A checked connection plan (schema version 1): how the tunnel is set up and the one node the
 * core connects to. PlanUtils.parsePlan and Checks.parsePlan make it; toBundle gives the form
 * that Checks.parsePlan reads back.
 */
public final class ConnectionRequest {
    public final String routingMode;
    public final int mtu;
    /** Shown in the notification; null when the plan has none. */
    public final String displayName;
    /** Milliseconds since the epoch after which the node may no longer be used. */
    public final long expiresAt;
    public final String protocol;
    public final String address;
    public final int port;
    public final String id;

    public ConnectionRequest(String routingMode, int mtu, String displayName, long expiresAt,
            String protocol, String address, int port, String id) {
        this.routingMode = routingMode;
        this.mtu = mtu;
        this.displayName = displayName;
        this.expiresAt = expiresAt;
        this.protocol = protocol;
        this.address = address;
        this.port = port;
        this.id = id;
    }

    public Bundle toBundle() {
        Bundle node = new Bundle();
        node.putString("protocol", protocol);
        node.putString("address", address);
        node.putInt("port", port);
        node.putString("id", id);
        Bundle plan = new Bundle();
        plan.putInt("version", 1);
        plan.putString("routingMode", routingMode);
        plan.putInt("mtu", mtu);
        if (displayName != null) {
            plan.putString("displayName", displayName);
        }
        plan.putLong("expiresAt", expiresAt);
        plan.putBundle("node", node);
        return plan;
    }

    /**
     * The core's config for the tunnel: the TUN fd under env "xray.tun.fd" as in
     * XrayController.buildXrayConfig, all tunnel traffic to the node (outbound "proxy"), and
     * queries to the tunnel's DNS addresses (set by VpnStartAction) answered by the core's own
     * DNS, whose lookups leave through the node as well.
     */
    public JSONObject buildConfig(int tunFd) throws JSONException {
        JSONObject proxy = new JSONObject()
                .put("tag", "proxy")
                .put("protocol", protocol)
                .put("settings", new JSONObject().put("vnext", new JSONArray().put(new JSONObject()
                        .put("address", address)
                        .put("port", port)
                        .put("users", new JSONArray().put(new JSONObject()
                                .put("id", id)
                                .put("encryption", "none"))))));
        JSONObject dns = new JSONObject().put("tag", "dns-out").put("protocol", "dns");
        return new JSONObject()
                .put("env", new JSONObject().put("xray.tun.fd", String.valueOf(tunFd)))
                .put("log", new JSONObject().put("loglevel", "none"))
                .put("dns", new JSONObject().put("servers", new JSONArray().put("1.1.1.1").put("8.8.8.8")))
                .put("inbounds", new JSONArray().put(new JSONObject()
                        .put("tag", "tun-in")
                        .put("protocol", "tun")
                        .put("settings", new JSONObject().put("name", "tun0").put("mtu", mtu))))
                // The first outbound is the default, so the core's own DNS lookups use the node.
                .put("outbounds", new JSONArray().put(proxy).put(dns))
                .put("routing", new JSONObject().put("rules", new JSONArray()
                        .put(new JSONObject()
                                .put("type", "field")
                                .put("inboundTag", new JSONArray().put("tun-in"))
                                .put("ip", new JSONArray().put("10.255.0.1").put("fd00:6e65:786f::1"))
                                .put("port", "53")
                                .put("outboundTag", "dns-out"))
                        .put(new JSONObject()
                                .put("type", "field")
                                .put("inboundTag", new JSONArray().put("tun-in"))
                                .put("outboundTag", "proxy"))));
    }
}
