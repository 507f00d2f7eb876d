/*
 * Checks each plan rule by calling the static MainActivity.validatePlan directly with a
 * CommandRequest, without starting an activity. plan builds a valid plan and applies key/value
 * changes to it. validate reads the reply as soon as the call returns and gives back the error
 * code, or the mtu when there is no code.
 */
package xyz.cytatec.client;

import static org.junit.Assert.assertEquals;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import unnamed.CommandRequest;

/** The plan rules as the UI's validateConnectionPlan reaches them. */
@RunWith(RobolectricTestRunner.class)
public class PlanValidationTest {
    /** A good plan with the given keys replaced ("node.x" replaces a node key; null removes). */
    static Map<String, Object> plan(Object... changes) {
        // These are mutable HashMap copies, because Map.of maps reject put and null values.
        Map<String, Object> node = new HashMap<>(Map.of("protocol", "vless", "address", "127.0.0.1",
                "port", 443, "id", "0f8a51a6-3c55-4bd2-9d3e-6a2a3b7f0c11"));
        Map<String, Object> plan = new HashMap<>(Map.of("version", 1, "routingMode", "full", "mtu", 1500,
                "displayName", "Node A", "expiresAt", System.currentTimeMillis() + 60_000L, "node", node));
        // Changes come in key/value pairs. For example, ("node.port", 0) sets port in the node
        // map, and ("mtu", 1280) sets it in the plan.
        for (int i = 0; i < changes.length; i += 2) {
            String key = (String) changes[i];
            Map<String, Object> target = key.startsWith("node.") ? node : plan;
            target.put(key.replace("node.", ""), changes[i + 1]);
        }
        return plan;
    }

    private static Object validate(Map<String, Object> plan) {
        AtomicReference<Object> reply = new AtomicReference<>();
        // The reply is read right after the call, so validatePlan must answer before it returns.
        MainActivity.validatePlan(new CommandRequest("validateConnectionPlan", plan), reply::set);
        Map<?, ?> result = (Map<?, ?>) reply.get();
        return result.containsKey("code") ? result.get("code") : result.get("mtu");
    }

    @Test
    public void eachRuleRejectsItsField() {
        assertEquals(1500, validate(plan()));
        // 1280 is the lowest accepted mtu, and 1500 (the default) the highest. A null displayName
        // and an expiry of Long.MAX_VALUE both pass.
        assertEquals(1280, validate(plan("mtu", 1280, "displayName", null, "expiresAt", Long.MAX_VALUE)));
        // Version 2 gets its own code, while the string "1" counts as an invalid field.
        assertEquals("PLAN_VERSION_UNSUPPORTED", validate(plan("version", 2)));
        // mtu 1279 and 1501 sit just outside 1280 to 1500, and 1400.0 is refused for being a
        // double. Port 0 and 65536 sit just outside 1 to 65535, and the id is one character short.
        Object[][] bad = {{"version", "1"}, {"routingMode", "split"}, {"mtu", 1279}, {"mtu", 1501},
            {"mtu", 1400.0}, {"displayName", ""}, {"expiresAt", "soon"}, {"node", "vless://x"},
            {"node.protocol", "vmess"}, {"node.address", ""}, {"node.port", 0}, {"node.port", 65536},
            {"node.id", "0f8a51a6-3c55-4bd2-9d3e-6a2a3b7f0c1"}, {"node.id", null}};
        for (Object[] change : bad) {
            assertEquals(change[0] + "=" + change[1], "PLAN_FIELD_INVALID", validate(plan(change)));
        }
        // An expiry 1 ms in the past gives PLAN_NODE_EXPIRED rather than PLAN_FIELD_INVALID.
        assertEquals("PLAN_NODE_EXPIRED", validate(plan("expiresAt", System.currentTimeMillis() - 1)));
    }
}
