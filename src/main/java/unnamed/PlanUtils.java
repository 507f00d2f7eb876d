package unnamed;

import java.util.Map;
import java.util.UUID;

/**
 * Checks a connection plan as the UI sends it (schema version 1):
 * {"version": 1, "routingMode": "full", "mtu": 1280..1500, "displayName": optional text,
 *  "expiresAt": epoch ms, "node": {"protocol": "vless", "address": host, "port": 1..65535,
 *  "id": UUID}}.
 */
public final class PlanUtils {
    private PlanUtils() {
    }

    public static ConnectionRequest parsePlan(Map plan, long now) throws PlanException {
        if (!isWhole(plan.get("version"))) {
            throw new PlanException("PLAN_FIELD_INVALID");
        }
        if (((Number) plan.get("version")).longValue() != 1) {
            throw new PlanException("PLAN_VERSION_UNSUPPORTED");
        }
        // Only "full" exists: VpnStartAction routes all IPv4 and IPv6 traffic into the tunnel.
        Object routingMode = plan.get("routingMode");
        Object mtu = plan.get("mtu");
        Object displayName = plan.get("displayName");
        Object expiresAt = plan.get("expiresAt");
        Object node = plan.get("node");
        if (!"full".equals(routingMode)
                || !isWhole(mtu) || ((Number) mtu).longValue() < 1280 || ((Number) mtu).longValue() > 1500
                || displayName != null && !(displayName instanceof String && !((String) displayName).isEmpty())
                || !isWhole(expiresAt)
                || !(node instanceof Map)) {
            throw new PlanException("PLAN_FIELD_INVALID");
        }
        Map nodeMap = (Map) node;
        Object protocol = nodeMap.get("protocol");
        Object address = nodeMap.get("address");
        Object port = nodeMap.get("port");
        Object id = nodeMap.get("id");
        if (!"vless".equals(protocol)
                || !(address instanceof String) || ((String) address).isEmpty()
                || !isWhole(port) || ((Number) port).longValue() < 1 || ((Number) port).longValue() > 65535
                || !isUuid(id)) {
            throw new PlanException("PLAN_FIELD_INVALID");
        }
        // The same bound as VpnStartAction's: a node that expires at now is already expired.
        if (((Number) expiresAt).longValue() <= now) {
            throw new PlanException("PLAN_NODE_EXPIRED");
        }
        return new ConnectionRequest((String) routingMode, ((Number) mtu).intValue(), (String) displayName,
                ((Number) expiresAt).longValue(), (String) protocol, (String) address,
                ((Number) port).intValue(), (String) id);
    }

    private static boolean isWhole(Object value) {
        return value instanceof Integer || value instanceof Long;
    }

    private static boolean isUuid(Object value) {
        if (!(value instanceof String) || ((String) value).length() != 36) {
            return false;
        }
        try {
            UUID.fromString((String) value);
            return true;
        } catch (IllegalArgumentException invalid) {
            return false;
        }
    }
}
