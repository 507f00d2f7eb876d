/*
 * Drives MainActivity under Robolectric the way the UI does: each call goes in through deliver,
 * and each reply lands in an AtomicReference that await polls while pump runs the main looper and
 * any started services. The plans and latency configs point at a loopback listener opened by
 * Start.connectNetwork(0). The static VPN state and the UI listener are reset before each test,
 * and every push is collected for awaitPush. Prompts are read from the activity's queue of
 * activities started for a result, then answered through onRequestPermissionsResult or
 * receiveResult.
 */
package xyz.cytatec.client;

import static android.Manifest.permission.POST_NOTIFICATIONS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.IBinder;

import host.Start;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import keystore.AndroidKeyStoreProvider;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowVpnService;
import unnamed.BaseActivity;
import unnamed.VpnState;
import unnamed.VpnStateStore;

/** MainActivity as the start joins it: the UI's calls go in through BaseActivity.deliver. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Copy-on-write, so awaitPush can stream over the list while the listener adds pushes from
     * whichever thread sends them.
     */
    private final List<Map<?, ?>> pushes = new CopyOnWriteArrayList<>();
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private ShadowActivity shadow;
    /**
     * The port of the loopback listener; port 0 asks for any free one. Plans and latency configs
     * use it as the node's port.
     */
    private int node;

    @Before
    public void start() throws Exception {
        AndroidKeyStoreProvider.install();
        node = Start.connectNetwork(0);
        // These statics are reset so that a state or error left by an earlier test does not leak
        // into this one.
        VpnStateStore.stateHolder.set(VpnState.DISCONNECTED);
        VpnStateStore.terminalError = null;
        // The cast assumes every push carries a map, because awaitPush looks up keys in it.
        BaseActivity.uiListener = (channel, method, arguments) -> pushes.add((Map<?, ?>) arguments);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        shadow = shadowOf(activity);
    }

    /**
     * Makes up to 3000 rounds of 5 ms sleep plus 5 ms of device time, so about 15 s in total
     * before the assert fails. Without pump, replies and pushes posted to the main thread or done
     * by the service never arrive.
     */
    private static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 3000 && !done.getAsBoolean(); i++) {
            Thread.sleep(5);
            Start.pump(5);
        }
        assertTrue(done.getAsBoolean());
    }

    private AtomicReference<Object> send(String channel, String method, Object arguments) {
        // A reply can be null, so the test instance itself marks "no reply yet", and callers wait
        // until the value is no longer this.
        AtomicReference<Object> reply = new AtomicReference<>(this);
        activity.deliver(channel, method, arguments, reply::set);
        return reply;
    }

    private Object call(String channel, String method, Object arguments) throws InterruptedException {
        AtomicReference<Object> reply = send(channel, method, arguments);
        await(() -> reply.get() != this);
        return reply.get();
    }

    private Object vpn(String method, Object arguments, String key) throws InterruptedException {
        return ((Map<?, ?>) call("cytatec/vpn", method, arguments)).get(key);
    }

    /**
     * Builds a version-1 full-routing plan whose node is the local listener, so a connect can
     * actually reach it.
     */
    private Map<String, Object> plan(String name, long expiresAt) {
        return Map.of("version", 1, "routingMode", "full", "mtu", 1400, "displayName", name,
                "expiresAt", expiresAt, "node", Map.of("protocol", "vless", "address", "127.0.0.1",
                        "port", node, "id", "0f8a51a6-3c55-4bd2-9d3e-6a2a3b7f0c11"));
    }

    private Map<String, Object> plan() {
        // Expires one hour ahead (3,600,000 ms), so it is valid for the whole test.
        return plan("Home", System.currentTimeMillis() + 3_600_000L);
    }

    private Intent awaitPrompt(int requestCode) throws InterruptedException {
        // Waits until the activity has started something for a result, then asserts the request
        // code, so getting the other prompt fails the test.
        await(() -> shadow.peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult prompt = shadow.getNextStartedActivityForResult();
        assertEquals(requestCode, prompt.requestCode);
        return prompt.intent;
    }

    private AtomicReference<Object> connectUntilNotificationPrompt() throws InterruptedException {
        AtomicReference<Object> reply = send("cytatec/vpn", "connect", plan());
        // 4102 is the request code the tests pair with POST_NOTIFICATIONS. In these tests a
        // connect asks for notifications first and for the VPN consent (4101) only after that
        // answer.
        awaitPrompt(4102);
        return reply;
    }

    private void answerNotification(int result) {
        // -1 is PackageManager.PERMISSION_DENIED and 0 is PERMISSION_GRANTED.
        activity.onRequestPermissionsResult(4102, new String[]{POST_NOTIFICATIONS}, new int[]{result});
    }

    private void awaitPush(String key, String value) throws InterruptedException {
        // Matches any push received so far, so a test clears the list when an earlier push with
        // the same value must not count.
        await(() -> pushes.stream().anyMatch(push -> value.equals(push.get(key))));
    }

    private void activeNetworkIsVpn() {
        ConnectivityManager manager = activity.getSystemService(ConnectivityManager.class);
        // Gives the active network a VPN transport, so the device looks as if some VPN is up.
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_VPN);
        shadowOf(manager).setNetworkCapabilities(manager.getActiveNetwork(), capabilities);
    }

    @Test
    public void validateConnectionPlanChecksWithoutConnecting() throws Exception {
        assertEquals(Map.of("ok", true, "schemaVersion", 1, "routingMode", "full", "mtu", 1400),
                call("cytatec/vpn", "validateConnectionPlan", plan()));
        // An expiresAt of 1 ms after the epoch is long past.
        assertEquals("PLAN_NODE_EXPIRED", vpn("validateConnectionPlan", plan("Home", 1L), "code"));
        assertEquals("PLAN_PAYLOAD_INVALID", vpn("validateConnectionPlan", List.of(), "code"));
        // Validation changes nothing: the state is still disconnected afterwards.
        assertEquals("disconnected", vpn("status", null, "state"));
    }

    /** Jobs 3, 5, 6 and 9: both prompts, the service up, a reload, the stop; each step pushed. */
    @Test
    public void connectReloadAndDisconnect() throws Exception {
        AtomicReference<Object> reply = connectUntilNotificationPrompt();
        // The notification prompt is denied, yet the flow goes on to the consent, and the
        // preference still records that the prompt was shown.
        answerNotification(-1);
        Intent consent = awaitPrompt(4101);
        assertTrue(activity.getPreferences(0).getBoolean("notification_prompted_v1", false));
        assertEquals("requesting_permission", vpn("status", null, "state"));
        // A null prepare result means the consent is held, so later prepare calls stop asking.
        ShadowVpnService.setPrepareResult(null);
        shadow.receiveResult(consent, Activity.RESULT_OK, null);
        await(() -> reply.get() != this);
        // The connect is answered only after the consent. Its reply says the start was requested,
        // and "connected" comes later as a push.
        assertEquals("START_REQUESTED", ((Map<?, ?>) reply.get()).get("code"));
        awaitPush("state", "connected");
        assertEquals("OPERATION_IN_PROGRESS", vpn("connect", plan(), "code"));
        // The list is cleared so the next awaitPush waits for the "connected" that follows the
        // reload, not the earlier one.
        pushes.clear();
        assertEquals("RELOAD_REQUESTED", vpn("reload", plan("Office", System.currentTimeMillis() + 60_000L), "code"));
        awaitPush("state", "connected");
        assertEquals("STOP_REQUESTED", vpn("disconnect", null, "code"));
        awaitPush("state", "disconnected");
    }

    @Test
    public void connectRefusals() throws Exception {
        assertEquals("PLAN_REQUIRED", vpn("connect", null, "code"));
        assertEquals("PLAN_NODE_EXPIRED", vpn("connect", plan("Home", 1L), "code"));
        // The pending slot holds one start: a second one is refused while the first is prompted.
        AtomicReference<Object> reply = connectUntilNotificationPrompt();
        assertEquals("OPERATION_IN_PROGRESS", vpn("connect", plan(), "code"));
        answerNotification(0);
        // The cancelled consent turns into a failed reply carrying VPN_PERMISSION_DENIED.
        shadow.receiveResult(awaitPrompt(4101), Activity.RESULT_CANCELED, null);
        await(() -> reply.get() != this);
        assertEquals(Map.of("ok", false, "state", "failed", "code", "VPN_PERMISSION_DENIED"), reply.get());
        // The notification prompt is offered once: the next start goes straight to the consent.
        AtomicReference<Object> again = send("cytatec/vpn", "connect", plan());
        // No 4102 prompt is awaited here, and the assert on 4101 passes only if the first prompt
        // started is the consent.
        shadow.receiveResult(awaitPrompt(4101), Activity.RESULT_CANCELED, null);
        await(() -> again.get() != this);
        activeNetworkIsVpn();
        // While another VPN holds the active network, a connect is refused with VPN_CONFLICT.
        assertEquals("VPN_CONFLICT", vpn("connect", plan(), "code"));
    }

    @Test
    public void statusGivesDebugKeysAndDisconnectingWhileOwnVpnIsUp() throws Exception {
        // A debuggable app adds debug keys, such as debugReloadCount, to the status reply.
        activity.getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        Map<?, ?> status = (Map<?, ?>) call("cytatec/vpn", "status", null);
        assertEquals("disconnected", status.get("state"));
        assertEquals(VpnStateStore.reloadCount, status.get("debugReloadCount"));
        ShadowVpnService.setPrepareResult(null);
        activeNetworkIsVpn();
        // With the consent held and a VPN on the active network, the status reports disconnecting
        // even though the store says disconnected, and a connect is then refused as in progress.
        assertEquals("disconnecting", vpn("status", null, "state"));
        assertEquals("OPERATION_IN_PROGRESS", vpn("connect", plan(), "code"));
    }

    @Test
    public void cancelAnswersThePendingConnectAndStops() throws Exception {
        AtomicReference<Object> reply = connectUntilNotificationPrompt();
        assertEquals("STOP_REQUESTED", vpn("cancel", null, "code"));
        // By the time cancel replies, the pending connect already holds its CANCELLED reply, so no
        // await is needed.
        assertEquals("CANCELLED", ((Map<?, ?>) reply.get()).get("code"));
        // A prompt answered after the cancel leads nowhere.
        answerNotification(0);
        awaitPush("state", "disconnected");
        // No consent prompt follows the late answer.
        assertNull(shadow.peekNextStartedActivityForResult());
    }

    @Test
    public void destroyCancelsThePendingConnect() throws Exception {
        AtomicReference<Object> reply = connectUntilNotificationPrompt();
        controller.pause().stop().destroy();
        await(() -> reply.get() != this);
        assertEquals("CANCELLED", ((Map<?, ?>) reply.get()).get("code"));
    }

    @Test
    public void vpnProcessDeathIsPolledAndPushedAsLost() throws Exception {
        VpnStateStore.stateHolder.set(VpnState.DISCONNECTING);
        vpn("status", null, "state");
        ((IBinder.DeathRecipient) activity.deathLink.value).binderDied();
        awaitPush("code", "VPN_PROCESS_LOST");
    }

    @Test
    public void latencyGivesOneDelayPerConfigOrAllNulls() throws Exception {
        // A config with one vless outbound aimed at the local listener.
        String config = "{\"outbounds\":[{\"tag\":\"proxy\",\"protocol\":\"vless\",\"settings\":{\"vnext\":"
                + "[{\"address\":\"127.0.0.1\",\"port\":" + node + "}]}}]}";
        List<?> delays = (List<?>) call("cytatec/vpn", "latency", List.of(config, config, config));
        assertEquals(3, delays.size());
        // Three configs get three measured delays.
        assertTrue(delays.stream().allMatch(delay -> delay instanceof Integer));
        // Four configs get four nulls instead of delays, so the whole batch is refused.
        assertEquals(Arrays.asList(null, null, null, null),
                call("cytatec/vpn", "latency", List.of(config, config, config, config)));
        // A config of 32769 characters makes both entries null, including the valid one.
        assertEquals(Arrays.asList(null, null),
                call("cytatec/vpn", "latency", List.of(config, "x".repeat(32769))));
    }
}
