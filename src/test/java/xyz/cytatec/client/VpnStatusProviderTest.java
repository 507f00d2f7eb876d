/*
 * Calls VpnStatusProvider through ContentResolver.call at its authority and checks the reply
 * bundles and the shared state they act on. That state is the VpnStateStore and PendingPlanStore
 * statics, plus the "last_terminal_error" entry in the "vpn_safe_state_v1" preferences. The status
 * test covers which error code wins in which state and when the core and debug keys appear. The
 * plan test checks that startPlan, stageReload and abortReload change the state, stage a plan and
 * start the service only from the states they accept.
 */
package xyz.cytatec.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.net.Uri;
import android.os.Bundle;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import unnamed.PendingPlanStore;
import unnamed.PlanUtils;
import unnamed.VpnState;
import unnamed.VpnStateStore;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class VpnStatusProviderTest {
    private Application app;
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Registers the provider under its authority, so that resolver calls reach it.
        Robolectric.setupContentProvider(VpnStatusProvider.class, "xyz.cytatec.client.vpn-status");
        prefs = app.getSharedPreferences("vpn_safe_state_v1", Context.MODE_PRIVATE);
        VpnStateStore.terminalError = null;
        PendingPlanStore.pendingPlan = null;
    }

    private Bundle call(String method, Bundle extras) {
        return app.getContentResolver().call(Uri.parse("content://xyz.cytatec.client.vpn-status"), method, null, extras);
    }

    private Bundle status(VpnState state, String stored) {
        VpnStateStore.stateHolder.set(state);
        // commit writes synchronously, so the provider sees the value. A null value removes the
        // key.
        prefs.edit().putString("last_terminal_error", stored).commit();
        return call("status", null);
    }

    @Test
    public void statusHonoursOnlyAWellFormedStoredErrorWhileDisconnected() {
        Bundle reply = status(VpnState.DISCONNECTED, "TUN_CREATE_FAILED");
        assertEquals("failed", reply.getString("state"));
        assertEquals("TUN_CREATE_FAILED", reply.getString("code"));
        // Reading with a default of true shows that coreRunning is present and false.
        assertFalse(reply.getBoolean("coreRunning", true));
        assertFalse(reply.containsKey("debugPhase"));
        // The rejected cases are an empty code, lowercase, a hyphen and 65 characters, while 64
        // characters pass.
        for (String bad : new String[] {"", "tun_failed", "CODE-1", "A".repeat(65)}) {
            reply = status(VpnState.DISCONNECTED, bad);
            assertEquals(bad, "disconnected", reply.getString("state"));
            assertNull(reply.getString("code"));
        }
        assertEquals("A".repeat(64), status(VpnState.DISCONNECTED, "A".repeat(64)).getString("code"));
        VpnStateStore.terminalError = "CORE_START_FAILED";
        // When connected, the stored error is ignored and the in-memory terminalError is reported.
        // The state stays connected.
        reply = status(VpnState.CONNECTED, "TUN_CREATE_FAILED");
        assertEquals("connected", reply.getString("state"));
        assertEquals("CORE_START_FAILED", reply.getString("code"));
        assertTrue(reply.containsKey("coreRunning"));
        // coreRunning appears for connected and disconnected but not while connecting.
        assertFalse(status(VpnState.CONNECTING, null).containsKey("coreRunning"));

        // The debug flag and reloadCount are restored in finally, so a failed assert cannot leave
        // them set for later tests.
        app.getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        try {
            VpnStateStore.reloadCount = 2;
            reply = status(VpnState.RECOVERING, null);
            assertEquals(2, reply.getInt("debugReloadCount"));
            assertTrue(reply.containsKey("debugTunEstablishmentCount"));
            assertFalse(reply.containsKey("debugCoreRunning"));
            // debugCoreRunning is absent while recovering but present when failed.
            assertTrue(status(VpnState.FAILED, null).containsKey("debugCoreRunning"));
        } finally {
            app.getApplicationInfo().flags &= ~ApplicationInfo.FLAG_DEBUGGABLE;
            VpnStateStore.reloadCount = 0;
        }
    }

    @Test
    public void planCallsMoveTheStateOnlyFromTheRightStates() throws Exception {
        // The plan goes through PlanUtils.parsePlan and toBundle, so it carries mtu 1400 and the
        // default name "Node A".
        Bundle plan = PlanUtils.parsePlan(PlanValidationTest.plan("mtu", 1400), System.currentTimeMillis()).toBundle();
        VpnStateStore.stateHolder.set(VpnState.DISCONNECTED);
        // A reload needs a connection, and nothing is staged when it is refused.
        assertEquals("VPN_NOT_CONNECTED", call("stageReload", plan).getString("code"));
        assertNull(PendingPlanStore.pendingPlan);

        prefs.edit().putString("last_terminal_error", "NODE_EXPIRED").commit();
        // startPlan from disconnected moves the state to connecting, drops the stored error,
        // stages the plan and starts the service with the CONNECT action.
        Bundle reply = call("startPlan", plan);
        assertTrue(reply.getBoolean("ok"));
        assertEquals(VpnState.CONNECTING, VpnStateStore.stateHolder.get());
        assertFalse(prefs.contains("last_terminal_error"));
        assertEquals(1400, PendingPlanStore.pendingPlan.mtu);
        assertEquals("xyz.cytatec.client.action.CONNECT", shadowOf(app).getNextStartedService().getAction());

        VpnStateStore.stateHolder.set(VpnState.CONNECTED);
        Bundle bad = new Bundle(plan);
        // An mtu of 9000 fails validation, so nothing is staged and the state stays connected.
        bad.putInt("mtu", 9000);
        assertEquals("PLAN_FIELD_INVALID", call("stageReload", bad).getString("code"));
        assertNull(PendingPlanStore.pendingPlan);
        assertEquals(VpnState.CONNECTED, VpnStateStore.stateHolder.get());
        assertEquals("PLAN_PAYLOAD_INVALID", call("stageReload", null).getString("code"));

        // From connected, stageReload moves the state to recovering, stages the plan and starts
        // the service with the RELOAD action.
        assertTrue(call("stageReload", plan).getBoolean("ok"));
        assertEquals(VpnState.RECOVERING, VpnStateStore.stateHolder.get());
        assertEquals("Node A", PendingPlanStore.pendingPlan.displayName);
        assertEquals("xyz.cytatec.client.action.RELOAD", shadowOf(app).getNextStartedService().getAction());
        // abortReload returns the state to connected and drops the staged plan.
        call("abortReload", null);
        assertEquals(VpnState.CONNECTED, VpnStateStore.stateHolder.get());
        assertNull(PendingPlanStore.pendingPlan);

        VpnStateStore.stateHolder.set(VpnState.FAILED);
        // From failed, abortReload leaves the state as it is.
        call("abortReload", null);
        assertEquals(VpnState.FAILED, VpnStateStore.stateHolder.get());
    }
}
