/*
 * Runs CytatecVpnService under Robolectric against real loopback listeners. System properties
 * redirect the probe hosts to a counting Server, and plans name another Server as the node. Plans
 * enter through the VpnStatusProvider calls startPlan and stageReload; deliverStarted passes the
 * service intent that the app started to the service as a start command, and the tests read the
 * static VpnStateStore for the published state. Some tests hold XrayController.lock to freeze the
 * operation thread inside the core while they send stops, starts or network changes. Counts from
 * settled show how often the node or a probe target was dialed.
 */
package xyz.cytatec.client;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.database.ContentObserver;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.Uri;
import android.os.Bundle;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowVpnService;

import host.Start;

import libXray.LibXray;

import unnamed.ConnectionRequest;
import unnamed.ServiceAction;
import unnamed.VpnState;
import unnamed.VpnStateParser;
import unnamed.VpnStateStore;
import unnamed.XrayController;

@RunWith(RobolectricTestRunner.class)
public class CytatecVpnServiceTest {
    /** A loopback listener that counts the connections it accepts. */
    static final class Server implements AutoCloseable {
        final ServerSocket socket;
        final AtomicInteger accepted = new AtomicInteger();

        Server() throws IOException {
            socket = new ServerSocket(0);
            // A single daemon thread accepts connections one at a time and closes each at once.
            // Closing the server socket makes accept throw, which ends the loop.
            Thread thread = new Thread(() -> {
                try {
                    while (true) {
                        Socket client = socket.accept();
                        accepted.incrementAndGet();
                        client.close();
                    }
                } catch (IOException closed) {
                }
            });
            thread.setDaemon(true);
            thread.start();
        }

        /** The connections accepted before this call's own, which it waits for. */
        int settled() throws IOException {
            // The single thread accepts the marker after every earlier connection, and read
            // returns only once that thread has closed it. By then the count includes all earlier
            // connections plus the marker.
            try (Socket marker = new Socket("127.0.0.1", port())) {
                marker.getInputStream().read();
            }
            // Taking the marker back off keeps the counter cumulative, so one server reads 1 and
            // later 2.
            return accepted.decrementAndGet();
        }

        int port() {
            return socket.getLocalPort();
        }

        public void close() throws IOException {
            socket.close();
        }
    }

    /**
     * The four host probe targets; setUp points all of them at probes, so probes succeed unless a
     * test repoints one.
     */
    static final String[] HOSTS = {"1.1.1.1", "8.8.8.8", "cloudflare-dns.com", "dns.google"};
    final Application app = RuntimeEnvironment.getApplication();
    ConnectivityManager cm;
    Network wifi;
    Server probes;
    Server node;
    ServiceController<CytatecVpnService> controller;
    CytatecVpnService service;
    VpnStatusProvider provider;
    int startId;

    @Before
    public void setUp() throws IOException {
        probes = new Server();
        node = new Server();
        for (String host : HOSTS) {
            pointProbe(host, probes.port());
        }
        // A null prepare result makes VPN permission count as already granted, so starting needs
        // no consent step.
        ShadowVpnService.setPrepareResult(null);
        cm = app.getSystemService(ConnectivityManager.class);
        wifi = cm.getActiveNetwork();
        Start.setWifi(true);
        // These fields are static, so without this reset a test would inherit the previous test's
        // state and errors.
        VpnStateStore.stateHolder.set(VpnState.DISCONNECTED);
        VpnStateStore.terminalError = null;
        VpnStateStore.diagnosticPhase = null;
        provider = Robolectric.setupContentProvider(VpnStatusProvider.class, "xyz.cytatec.client.vpn-status");
        controller = Robolectric.buildService(CytatecVpnService.class).create();
        service = controller.get();
    }

    @After
    public void tearDown() throws IOException {
        controller.destroy();
        // Clearing the redirects keeps them from leaking into later tests through the shared
        // System properties.
        for (String host : HOSTS) {
            System.clearProperty("cytatec.probe." + host);
        }
        System.clearProperty("cytatec.probe.192.0.2.1");
        System.clearProperty("libxray.tun.entry");
        probes.close();
        node.close();
    }

    static void pointProbe(String host, int port) {
        System.setProperty("cytatec.probe." + host, "127.0.0.1:" + port);
    }

    static int closedPort() throws IOException {
        // The port is bound and released at once, so nothing listens on it and connections to it
        // are normally refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    static void await(BooleanSupplier condition) throws InterruptedException {
        // Polls every 10 ms for up to 10 s; a timeout fails with the current state, terminal error
        // and diagnostic phase.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue(VpnStateStore.stateHolder.get() + " " + VpnStateStore.terminalError + " " + VpnStateStore.diagnosticPhase, System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
    }

    static void awaitState(VpnState state) throws InterruptedException {
        await(() -> VpnStateStore.stateHolder.get() == state);
    }

    Bundle plan(String name, int port) {
        // The plan aims at the given loopback port and carries a timestamp ten minutes after now;
        // the other fields are the same in every test.
        return new ConnectionRequest("full", 1400, name, System.currentTimeMillis() + 600000, "vless",
                "127.0.0.1", port, "6f1c4e0a-1b2c-4d3e-8f90-1234567890ab").toBundle();
    }

    /** Hands the next intent the app started to the service, as the system would. */
    void deliverStarted() {
        command(shadowOf(app).getNextStartedService());
    }

    void connect(String name, int port) throws InterruptedException {
        assertTrue(provider.call("startPlan", null, plan(name, port)).getBoolean("ok"));
        deliverStarted();
        awaitState(VpnState.CONNECTED);
        synchronized (service) {
            // the connect task finishes its publishing under this lock
        }
    }

    Notification notification() {
        return shadowOf(app.getSystemService(NotificationManager.class)).getNotification(1042);
    }

    void reload(String name, int port) {
        assertTrue(provider.call("stageReload", null, plan(name, port)).getBoolean("ok"));
        deliverStarted();
    }

    void command(Intent intent) {
        // Start ids rise by one per command, starting at 1.
        controller.withIntent(intent).startCommand(0, ++startId);
    }

    ConnectivityManager.NetworkCallback callback() {
        // The first callback the service registered; the tests replay network loss and return
        // through it.
        return shadowOf(cm).getNetworkCallbacks().iterator().next();
    }

    /** Waits until the operation thread is blocked on the core's lock, which the test holds. */
    static void awaitBlocked() throws InterruptedException {
        // The top stack frame must be in XrayController, so a thread blocked on some other monitor
        // does not count.
        await(() -> Thread.getAllStackTraces().keySet().stream().anyMatch(
                t -> t.getName().equals("cytatec-vpn-operation") && t.getState() == Thread.State.BLOCKED
                        && t.getStackTrace()[0].getClassName().equals(XrayController.class.getName())));
    }

    /** The states the service publishes, as observers of the status URI see them. */
    List<VpnState> observeStates() {
        List<VpnState> published = new CopyOnWriteArrayList<>();
        app.getContentResolver().registerContentObserver(Uri.parse("content://xyz.cytatec.client.vpn-status"), false,
                new ContentObserver(null) {
                    @Override
                    public void onChange(boolean selfChange) {
                        published.add(VpnStateStore.stateHolder.get());
                    }
                });
        return published;
    }

    static void stopCoreOutsideService() {
        // Stops the core through LibXray directly, so the service is not told that the core
        // stopped.
        LibXray.invoke("{\"apiVersion\":1,\"method\":\"stopXray\",\"payload\":{}}");
    }

    @Test
    public void connectRunsCoreOnPlanAndDisconnectActionStops() throws Exception {
        connect("Home", node.port());
        assertTrue(XrayController.isXrayRunning());
        // The node has been dialed exactly once by the time CONNECTED is published.
        assertEquals(1, node.settled());
        assertEquals("Connected \u00b7 Home", notification().extras.getString(Notification.EXTRA_TEXT));
        // The first notification action carries the stop intent. Delivering it must end in
        // DISCONNECTED, drop the tunnel descriptor and remove the notification once the service
        // stops itself.
        Intent stop = shadowOf(notification().actions[0].actionIntent).getSavedIntent();
        assertEquals("xyz.cytatec.client.action.STOP", stop.getAction());
        command(stop);
        awaitState(VpnState.DISCONNECTED);
        assertFalse(XrayController.isXrayRunning());
        assertNull(service.tunFd);
        assertFalse(VpnStateStore.tunnelCreated);
        await(() -> shadowOf(service).isStoppedBySelf());
        assertNull(notification());
    }

    @Test
    public void reloadSwitchesPlanAndRollsBackWhenNewPlanFails() throws Exception {
        connect("Home", node.port());
        try (Server work = new Server()) {
            reload("Work", work.port());
            awaitState(VpnState.CONNECTED);
            assertEquals(1, work.settled());
            assertEquals("Work", service.currentConfig.displayName);
            assertNull(VpnStateStore.terminalError);
            // The Dead plan fails on a refused port, and the service must return to Work: Work's
            // second connection is that rollback. The state stays CONNECTED with the reload error
            // recorded.
            reload("Dead", closedPort());
            awaitState(VpnState.CONNECTED);
            assertEquals(2, work.settled());
            assertEquals("Work", service.currentConfig.displayName);
            assertEquals("CONFIGURATION_RELOAD_FAILED", VpnStateStore.terminalError);
            assertTrue(XrayController.isXrayRunning());
        }
    }

    @Test
    public void rollbackIsTriedTwiceThenFails() throws Exception {
        connect("Home", node.port());
        // With every probe refused, no plan passes its checks, so both the reload to Work and the
        // rollback to Home fail.
        for (String host : HOSTS) {
            pointProbe(host, closedPort());
        }
        try (Server work = new Server()) {
            reload("Work", work.port());
            awaitState(VpnState.FAILED);
        }
        assertEquals("CONFIGURATION_ROLLBACK_FAILED", VpnStateStore.terminalError);
        // The three dials of Home are the original connect and two rollback attempts.
        assertEquals(3, node.settled());
        assertFalse(XrayController.isXrayRunning());
    }

    @Test
    public void networkLostRecoversWhenBackAndFailsAfterOutage() throws Exception {
        connect("Home", node.port());
        Start.setWifi(false);
        callback().onLost(wifi);
        assertEquals(VpnState.RECOVERING, VpnStateStore.stateHolder.get());
        // Losing the network starts a recovery timer of more than 14 s instead of failing at once.
        // The network's return cancels that timer and reconnects, which dials the node a second
        // time.
        assertTrue(service.recoveryTimer.getDelay(TimeUnit.MILLISECONDS) > 14000);
        Start.setWifi(true);
        callback().onAvailable(wifi);
        assertNull(service.recoveryTimer);
        awaitState(VpnState.CONNECTED);
        assertEquals(2, node.settled());
        Start.setWifi(false);
        callback().onLost(wifi);
        // the outage timer's action, run now instead of after 15 s
        new ServiceAction(service, 1).run();
        awaitState(VpnState.FAILED);
        assertEquals("NETWORK_UNAVAILABLE", VpnStateStore.terminalError);
    }

    @Test
    public void healthCheckRecoversStoppedCoreProbingHostsInOrder() throws Exception {
        connect("Home", node.port());
        assertTrue(service.healthFuture.getDelay(TimeUnit.MILLISECONDS) > 14000);
        try (Server first = new Server(); Server second = new Server(); Server dns = new Server()) {
            pointProbe("1.1.1.1", first.port());
            pointProbe("8.8.8.8", second.port());
            pointProbe("cloudflare-dns.com", closedPort());
            pointProbe("dns.google", dns.port());
            stopCoreOutsideService();
            // the 15 s health check's action, run now
            new ServiceAction(service, 2).run();
            awaitState(VpnState.CONNECTED);
            // the recovery ends just after CONNECTED is published
            await(() -> !service.recoveryInProgress.get());
            assertTrue(XrayController.isXrayRunning());
            assertEquals(1, first.settled());
            assertEquals(0, second.settled());
            assertEquals(1, dns.settled());
            pointProbe("1.1.1.1", closedPort());
            pointProbe("8.8.8.8", closedPort());
            // Now both address probes are refused. dns.google staying at one connection shows that
            // no host name is probed after they fail.
            stopCoreOutsideService();
            new ServiceAction(service, 2).run();
            awaitState(VpnState.FAILED);
            assertEquals("VPN_PATH_UNAVAILABLE", VpnStateStore.terminalError);
            assertEquals(1, dns.settled());
        }
    }

    @Test
    public void watchdogEndsHungCoreStop() throws Exception {
        connect("Home", node.port());
        // Holding the core's lock keeps the stop from finishing. The service must then give up,
        // keep CORE_STOP_TIMEOUT in the safe-state preferences and kill the process.
        synchronized (XrayController.lock) {
            command(VpnStateParser.createStopIntent(app));
            awaitState(VpnState.FAILED);
            assertEquals("CORE_STOP_TIMEOUT", app.getSharedPreferences("vpn_safe_state_v1", 0)
                    .getString("last_terminal_error", null));
            // the process is killed just after FAILED is published
            await(() -> ShadowProcess.wasKilled(android.os.Process.myPid()));
        }
    }

    @Test
    public void syntheticStartOnlyInDebuggableBuilds() throws Exception {
        Intent start = new Intent(app, CytatecVpnService.class)
                .setAction("xyz.cytatec.client.action.CONNECT").putExtra("synthetic_test", true);
        command(start);
        // Without the debuggable flag, a synthetic start is handled like a start with no plan.
        awaitState(VpnState.FAILED);
        assertEquals("PLAN_REQUIRED", VpnStateStore.terminalError);
        app.getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        int entry = closedPort();
        System.setProperty("libxray.tun.entry", "127.0.0.1:" + entry);
        // The test address is not routed into the tunnel: the core never dials the echo listener.
        pointProbe("192.0.2.1", closedPort());
        command(start);
        await(() -> "SOCKET_PROTECT_NOT_CALLED".equals(VpnStateStore.terminalError));
        assertFalse(XrayController.isXrayRunning());
        // Routed: the request goes through the core's entry to the echo listener and back.
        pointProbe("192.0.2.1", entry);
        command(start);
        awaitState(VpnState.CONNECTED);
        assertNull(VpnStateStore.terminalError);
        assertTrue(XrayController.isXrayRunning());
    }

    @Test
    public void stopDuringStartWinsAndStartWaitingForStopRunsAfter() throws Exception {
        List<VpnState> published = observeStates();
        assertTrue(provider.call("startPlan", null, plan("Home", node.port())).getBoolean("ok"));
        synchronized (XrayController.lock) {
            deliverStarted();
            // The operation thread is stuck entering the core. The stop and the second start
            // arrive meanwhile, and the second start is only marked pending.
            awaitBlocked();
            command(VpnStateParser.createStopIntent(app));
            assertTrue(provider.call("startPlan", null, plan("Home", node.port())).getBoolean("ok"));
            deliverStarted();
            assertTrue(service.startPending.get());
        }
        await(() -> published.contains(VpnState.CONNECTED));
        // The first start never publishes CONNECTED. The stop takes effect first, then the pending
        // start runs and connects, and two dials reach the node in all.
        assertEquals(Arrays.asList(VpnState.DISCONNECTING, VpnState.DISCONNECTED, VpnState.CONNECTED), published);
        assertEquals(2, node.settled());
    }

    @Test
    public void staleRecoveryDoesNotReportAndRecoversAgain() throws Exception {
        connect("Home", node.port());
        List<VpnState> published = observeStates();
        synchronized (XrayController.lock) {
            Start.setWifi(false);
            callback().onLost(wifi);
            Start.setWifi(true);
            callback().onAvailable(wifi);
            awaitBlocked();
            // the network changes again while that recovery runs
            Start.setWifi(false);
            callback().onLost(wifi);
            Start.setWifi(true);
            callback().onAvailable(wifi);
        }
        await(() -> published.contains(VpnState.CONNECTED));
        // Beyond the first connect, two more dials come from recovery.
        assertEquals(3, node.settled());
        // The run that began before the last change never reports CONNECTED; it recovers again.
        assertEquals(Arrays.asList(VpnState.RECOVERING, VpnState.RECOVERING, VpnState.RECOVERING, VpnState.CONNECTED),
                published);
    }
}
