/*
 * Runs the VPN as an Android foreground VpnService. Intents reach onStartCommand and start, reload
 * or stop a tunnel core. That work runs as tasks on a single-thread operation executor, while a
 * separate scheduled executor runs the outage timer and periodic health checks. The flags in
 * lifecycleState, guarded by its own monitor, keep a connect or reload from beginning while
 * another start, reload or stop is under way. A stop sets stopRequested, which the long steps poll
 * through isStopRequested so they can abort early. State is published through VpnStateStore and a
 * content-URI change, and teardownResources is the shared release path behind every terminal
 * outcome.
 */
package xyz.cytatec.client;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.Uri;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import unnamed.StateFlags;
import unnamed.CoreStartTask;
import unnamed.VpnStateStore;
import unnamed.SyntheticCoreStartTask;
import unnamed.StateHolder;
import unnamed.Listener;
import unnamed.VpnCommandTask;
import unnamed.ServiceThreadFactory;
import unnamed.StartIdMerger;
import unnamed.ServiceAction;
import unnamed.VpnStateRunnable;
import unnamed.NetworkCallbackHolder;
import unnamed.CollectionUtils;
import unnamed.StopResult;
import unnamed.VpnCommand;
import unnamed.PhysicalNetworkState;
import unnamed.UnderlyingNetworkChange;
import unnamed.PendingPlanStore;
import unnamed.NetworkTransport;
import unnamed.VpnException;
import unnamed.Checks;
import unnamed.XrayController;
import unnamed.SyntheticEchoServer;
import unnamed.VpnStateParser;
import unnamed.ConnectionRequest;
import unnamed.CoreController;
import unnamed.ListFactory;
import unnamed.VpnState;

public final class CytatecVpnService extends VpnService {
    /**
     * Folds in the startId of each stop request, using the merge rule in StartIdMerger.
     */
    public final AtomicInteger stopStartId;
    /**
     * Bumped on every real underlying-network change and on each teardown. recover hands the value
     * it reads to the recovery task it submits.
     */
    public final AtomicInteger generation;
    /**
     * Holds the starting, stopping, reloading and stopRequested flags. Every read and write of
     * them happens while holding this object's monitor.
     */
    public final StateFlags lifecycleState;
    /**
     * Cleared and refilled by refreshNetworks. Its entries map each Network to a
     * PhysicalNetworkState, and its value field is returned as the chosen network.
     */
    public final CoreController networkCapabilitiesCache;
    public final NetworkCallbackHolder networkCallback;
    /**
     * Claimed with compareAndSet in recover, so only one recovery task is submitted at a time.
     * teardownResources and a rejected submit reset it.
     */
    public final AtomicBoolean recoveryInProgress;
    /**
     * Set when recovery is asked for while a reload is running, instead of starting a second
     * operation.
     */
    public final AtomicBoolean recoveryQueued;
    /**
     * Set by connect when a connect arrives during a stop. shutdownVpn and a new stop clear it.
     */
    public final AtomicBoolean startPending;
    /**
     * Records whether that deferred start asked for the synthetic test. It can only be true on a
     * debuggable build.
     */
    public final AtomicBoolean syntheticTestEnabled;

    public ConnectivityManager connectivityManager;
    /**
     * Configuration the core is running with. It is null after teardown, and while it is null
     * recover does nothing.
     */
    public ConnectionRequest currentConfig;
    /**
     * Created in onCreate. runWithTimeout bounds each core start, and its value field is the
     * scheduled executor that carries the core-stop timeout.
     */
    public CoreController nativeWatchdog;
    /**
     * A single thread, so connect, reload, recovery and stop tasks run one after another and never
     * overlap.
     */
    public ExecutorService operationExecutor;
    public ScheduledExecutorService healthExecutor;
    public ScheduledFuture healthFuture;
    /**
     * Outage timer armed for 15 seconds when the underlying network disappears, and cancelled when
     * a network returns.
     */
    public ScheduledFuture recoveryTimer;
    /**
     * Tunnel descriptor owned by the service. The core only ever receives a duplicate of it, made
     * by dupTunFd.
     */
    public ParcelFileDescriptor tunFd;
    public ParcelFileDescriptor tunDupFd;
    /**
     * Keeps registration and unregistration of networkCallback paired: a second register is
     * skipped, and an unregister happens only after a register.
     */
    public boolean networkCallbackRegistered;
    /**
     * Volatile because the network callback writes it from a thread other than the operation
     * thread.
     */
    public volatile Network underlyingNetwork;
    /**
     * Latest submitted operation. cancel(true) on it interrupts the worker thread, and
     * isStopRequested then reports true on that thread.
     */
    public volatile Future operationFuture;
    /**
     * Each non-null stop reason overwrites it. reportTerminalState prefers it over any error from
     * teardown.
     */
    public volatile String stopReason;

    public CytatecVpnService() {
        this.lifecycleState = new StateFlags();
        this.recoveryInProgress = new AtomicBoolean(false);
        this.recoveryQueued = new AtomicBoolean(false);
        this.startPending = new AtomicBoolean(false);
        this.syntheticTestEnabled = new AtomicBoolean(false);
        this.stopStartId = new AtomicInteger(0);
        this.generation = new AtomicInteger(0);
        this.networkCapabilitiesCache = new CoreController(18);
        this.networkCallback = new NetworkCallbackHolder(this);
    }

    /**
     * Applies a change of underlying network. It first points the tunnel at the new network, then
     * either arms the outage timer (network lost) or starts recovery (network back).
     */
    public static final void onNetworkChanged(CytatecVpnService service, UnderlyingNetworkChange change) {
        // A repeated report of the same network changes nothing, not even generation.
        if (Checks.areEqual(change.previous, change.current)) {
            return;
        }
        service.underlyingNetwork = (Network) change.current;
        service.generation.incrementAndGet();
        if (service.tunFd != null) {
            Network network = (Network) change.current;
            // An empty array tells Android that the VPN has no underlying network right now. A
            // null would instead mean the system default. If the call is refused, the VPN is shut
            // down; defaults 2 keeps the reason and drops the startId.
            if (!service.setUnderlyingNetworks(network != null ? new Network[]{network} : new Network[0])) {
                shutdownVpn(service, "NETWORK_RECOVERY_FAILED", null, 2);
                return;
            }
        }
        // No network: only a live tunnel (CONNECTED or RECOVERING) arms the outage timer. Only
        // CONNECTED is moved to RECOVERING, so a recovery already in progress is not re-announced.
        if (change.current == null) {
            VpnState state = VpnStateStore.stateHolder.get();
            if (state == VpnState.CONNECTED || state == VpnState.RECOVERING) {
                if (state == VpnState.CONNECTED) {
                    service.setStateAndNotify(VpnState.RECOVERING, null);
                    service.updateNotification(R.string.vpn_recovering);
                }
                Future timer = service.recoveryTimer;
                if (timer != null) {
                    // Any earlier timer is cancelled first, so at most one outage timer is
                    // pending. cancel(false) lets a timer that is already running finish.
                    timer.cancel(false);
                }
                // After 15 seconds without a network, ServiceAction code 1 runs on the health
                // executor.
                service.recoveryTimer = service.healthExecutor.schedule(new ServiceAction(service, 1), 15L, TimeUnit.SECONDS);
            }
        } else {
            // When a network returns, the outage timer is dropped. Recovery starts only from
            // CONNECTED or RECOVERING.
            Future timer = service.recoveryTimer;
            if (timer != null) {
                timer.cancel(false);
            }
            service.recoveryTimer = null;
            VpnState state = VpnStateStore.stateHolder.get();
            if (state == VpnState.CONNECTED || state == VpnState.RECOVERING) {
                service.recover();
            }
        }
    }

    // Bits in defaults mark arguments that are left at their default value.
    public static void shutdownVpn(CytatecVpnService service, String reason, Integer startId, int defaults) {
        // Example: onStartCommand passes 1, so reason becomes null and the startId is kept.
        // onTaskRemoved passes 3 and drops both. onRevoke passes 2 and keeps
        // "VPN_PERMISSION_REVOKED".
        if ((defaults & 1) != 0) {
            reason = null;
        }
        if ((defaults & 2) != 0) {
            startId = null;
        }
        // Uses the same monitor as connect and the RELOAD branch, so their flag checks and task
        // submission cannot interleave with a stop.
        synchronized (service) {
            // Cancels a start that connect deferred during an earlier stop, along with its
            // synthetic choice and any reload plan still waiting.
            service.startPending.set(false);
            service.syntheticTestEnabled.set(false);
            synchronized (PendingPlanStore.lock) {
                PendingPlanStore.pendingPlan = null;
            }
            if (reason != null) {
                service.stopReason = reason;
            }
            if (startId != null) {
                // A null startId, as from onTaskRemoved, leaves the merged id unchanged.
                service.stopStartId.accumulateAndGet(startId, new StartIdMerger());
            }
            StateFlags flags = service.lifecycleState;
            boolean firstStop;
            // Every call sets stopRequested, but only the first caller sees stopping false. That
            // caller alone queues the teardown task; later calls only update the reason and
            // startId and cancel again.
            synchronized (flags) {
                flags.stopRequested = true;
                if (flags.stopping) {
                    firstStop = false;
                } else {
                    flags.stopping = true;
                    firstStop = true;
                }
            }
            Future future = service.operationFuture;
            if (future != null) {
                // Interrupts the running start, reload or recovery so its isStopRequested checks
                // end it early.
                future.cancel(true);
            }
            // DISCONNECTING also makes a later recover return without doing anything.
            service.setStateAndNotify(VpnState.DISCONNECTING, null);
            if (firstStop) {
                try {
                    ExecutorService executor = service.operationExecutor;
                    if (executor == null) {
                        Checks.throwUninitialized("operationExecutor");
                        throw null;
                    }
                    // ServiceAction code 0 runs on the single operation thread, so it starts only
                    // after the cancelled task has returned.
                    executor.execute(new ServiceAction(service, 0));
                } catch (RejectedExecutionException unused) {
                    if (reason == null) {
                        reason = "SERVICE_STOPPED";
                    }
                    service.terminateStuckVpnProcess(reason);
                }
            }
        }
    }

    /**
     * Called by the watchdog when starting or stopping the core hangs, and for a stop the executor
     * refuses: the error is persisted and published before the VPN process is killed.
     */
    public final void terminateStuckVpnProcess(String code) {
        // Persisted first, because killProcess ends this process and the in-memory VpnStateStore
        // values go with it.
        CollectionUtils.saveTerminalError(this, code);
        VpnStateStore.terminalError = code;
        VpnStateStore.stateHolder.set(VpnState.FAILED);
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    public static final boolean isUsableNetwork(CytatecVpnService service, Network network) {
        // Capabilities are null for a network that is already gone, and such a network counts as
        // unusable. VPN transports are rejected so the tunnel never rides on itself or on another
        // VPN.
        NetworkCapabilities capabilities = service.connectivityManager.getNetworkCapabilities(network);
        return capabilities != null && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                && !capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.connectivityManager = getSystemService(ConnectivityManager.class);
        // The watchdog's listener is bound to terminateStuckVpnProcess, so a timed-out start or
        // stop ends up killing the process.
        this.nativeWatchdog = new CoreController(new Listener(1, this, CytatecVpnService.class, "terminateStuckVpnProcess", "terminateStuckVpnProcess(Ljava/lang/String;)V", 0, 0, 1));
        this.operationExecutor = Executors.newSingleThreadExecutor(new ServiceThreadFactory(0));
        // Timers run on their own thread, so the outage timer and health check still fire while a
        // long core start or stop occupies the operation thread.
        this.healthExecutor = Executors.newSingleThreadScheduledExecutor(new ServiceThreadFactory(1));
        NotificationManager manager = getSystemService(NotificationManager.class);
        // IMPORTANCE_LOW, so the ongoing notification shows without sound.
        NotificationChannel channel = new NotificationChannel("vpn_connection", getString(R.string.vpn_channel_name), NotificationManager.IMPORTANCE_LOW);
        channel.setDescription(getString(R.string.vpn_channel_description));
        channel.setShowBadge(false);
        // The channel must exist before connect calls startForeground with "vpn_connection".
        // Creating an existing channel again only updates its name and description.
        manager.createNotificationChannel(channel);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A missing intent or an unknown action falls through to a stop, with reason null and this
        // startId.
        String action = intent != null ? intent.getAction() : null;
        if (action != null) {
            switch (action) {
                case "xyz.cytatec.client.action.CONNECT":
                    connect(intent.getBooleanExtra("synthetic_test", false));
                    return START_NOT_STICKY;
                case "xyz.cytatec.client.action.RELOAD":
                    boolean syntheticTest = intent.getBooleanExtra("synthetic_test", false);
                    synchronized (this) {
                        StateHolder holder = VpnStateStore.stateHolder;
                        // A reload only applies to a running tunnel. Otherwise the plan is dropped
                        // so that a later reload cannot pick it up.
                        if (holder.get() != VpnState.CONNECTED && holder.get() != VpnState.RECOVERING) {
                            synchronized (PendingPlanStore.lock) {
                                PendingPlanStore.pendingPlan = null;
                            }
                        } else {
                            boolean shouldStart;
                            synchronized (this.lifecycleState) {
                                if (this.lifecycleState.starting || this.lifecycleState.stopping || this.lifecycleState.reloading) {
                                    shouldStart = false;
                                } else {
                                    this.lifecycleState.reloading = true;
                                    // Clears a stopRequested left from a finished stop; otherwise
                                    // the reload steps would see it and abort at once.
                                    this.lifecycleState.stopRequested = false;
                                    shouldStart = true;
                                }
                            }
                            if (shouldStart) {
                                setStateAndNotify(VpnState.RECOVERING, null);
                                updateNotification(R.string.vpn_switching);
                                try {
                                    ExecutorService executor = this.operationExecutor;
                                    if (executor != null) {
                                        // Submitted with mode 0, whereas connect submits mode 1.
                                        // The task is kept in operationFuture so a stop can
                                        // interrupt it.
                                        this.operationFuture = executor.submit(new VpnCommandTask(this, syntheticTest, 0));
                                    } else {
                                        Checks.throwUninitialized("operationExecutor");
                                        throw null;
                                    }
                                } catch (RejectedExecutionException unused) {
                                    synchronized (this.lifecycleState) {
                                        this.lifecycleState.reloading = false;
                                    }
                                    synchronized (PendingPlanStore.lock) {
                                        PendingPlanStore.pendingPlan = null;
                                    }
                                    VpnStateStore.terminalError = "CONFIGURATION_RELOAD_FAILED";
                                    setStateAndNotify(VpnState.CONNECTED, "CONFIGURATION_RELOAD_FAILED");
                                    updateNotification(R.string.vpn_connected);
                                }
                            }
                        }
                    }

                    return START_NOT_STICKY;
                case "xyz.cytatec.client.action.STOP":
                    shutdownVpn(this, null, startId, 1);
                    return START_NOT_STICKY;
            }
        }
        shutdownVpn(this, null, startId, 1);
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // Removing the app's task stops the VPN with no reason and no startId, since defaults is
        // 3.
        shutdownVpn(this, null, null, 3);
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onRevoke() {
        // Android calls onRevoke when the VPN permission is withdrawn. The reason is kept so
        // reportTerminalState shows it instead of a teardown error.
        shutdownVpn(this, "VPN_PERMISSION_REVOKED", null, 2);
        super.onRevoke();
    }

    @Override
    public void onDestroy() {
        // Marks a stop so any step still running aborts. Unlike shutdownVpn, no stop task is
        // queued; teardown runs here directly.
        synchronized (this.lifecycleState) {
            this.lifecycleState.stopRequested = true;
            if (!this.lifecycleState.stopping) {
                this.lifecycleState.stopping = true;
            }
        }
        Future future = this.operationFuture;
        if (future != null) {
            future.cancel(true);
        }
        ExecutorService executor = this.operationExecutor;
        if (executor != null) {
            // shutdownNow interrupts the running task and discards queued ones. Any later submit
            // is rejected, which sends shutdownVpn down its kill path.
            executor.shutdownNow();
        } else {
            Checks.throwUninitialized("operationExecutor");
            throw null;
        }

        ScheduledFuture healthFuture = this.healthFuture;
        if (healthFuture != null) {
            healthFuture.cancel(false);
        }
        this.healthFuture = null;
        ScheduledExecutorService healthExecutor = this.healthExecutor;
        if (healthExecutor != null) {
            healthExecutor.shutdownNow();
            // teardownResources runs only after both executors are shut, so no timer or task can
            // restart anything during teardown. The watchdog executor is shut after it, so the
            // core-stop timeout inside teardown is still armed.
            teardownResources();
            CoreController watchdog = this.nativeWatchdog;
            if (watchdog != null) {
                ((ScheduledExecutorService) watchdog.value).shutdownNow();
                super.onDestroy();
            } else {
                Checks.throwUninitialized("nativeWatchdog");
                throw null;
            }
        } else {
            Checks.throwUninitialized("healthExecutor");
            throw null;
        }

    }

    public final synchronized void connect(boolean synthetic) {
        StateHolder holder = VpnStateStore.stateHolder;
        // An already connected tunnel is not restarted; the call only sets CONNECTED again and
        // returns.
        if (holder.get() == VpnState.CONNECTED) {
            holder.set(VpnState.CONNECTED);
            return;
        }
        boolean canConnect = true;
        synchronized (this.lifecycleState) {
            // Only one start, stop or reload at a time. stopRequested is reset so the new start is
            // not aborted by a stop that has already finished.
            if (this.lifecycleState.starting || this.lifecycleState.stopping || this.lifecycleState.reloading) {
                canConnect = false;
            } else {
                this.lifecycleState.starting = true;
                this.lifecycleState.stopRequested = false;
            }
        }

        if (canConnect) {
            // The service goes to the foreground with the connecting notification before the start
            // task is queued. The notification id 1042 is shared with updateNotification.
            startForeground(1042, buildNotification(R.string.vpn_connecting));
            holder.set(VpnState.CONNECTING);
            VpnStateStore.terminalError = null;
            // commit() writes synchronously, so the previous terminal error is gone from storage
            // before the start begins.
            getSharedPreferences("vpn_safe_state_v1", Context.MODE_PRIVATE)
                    .edit().remove("last_terminal_error").commit();
            try {
                ExecutorService executor = this.operationExecutor;
                if (executor != null) {
                    this.operationFuture = executor.submit(new VpnCommandTask(this, synthetic, 1));
                } else {
                    Checks.throwUninitialized("operationExecutor");
                    throw null;
                }
            } catch (RejectedExecutionException unused) {
                synchronized (this.lifecycleState) {
                    this.lifecycleState.starting = false;
                }
                // The starting flag is released first, because failAndStop tears down and stops
                // the service.
                failAndStop("SERVICE_STOPPED");
            }
        } else {
            boolean stopping;
            synchronized (this.lifecycleState) {
                stopping = this.lifecycleState.stopping;
            }
            // If the connect was refused because a stop is under way, it is remembered in
            // startPending rather than lost. A refusal caused by starting or reloading drops the
            // request.
            if (stopping) {
                // The synthetic test is honoured only when the app is built debuggable.
                boolean allowSynthetic = synthetic && (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
                this.syntheticTestEnabled.set(allowSynthetic);
                this.startPending.set(true);
            }
        }
    }

    public final void reportTerminalState() {
        // Picks the outcome: teardown's error, replaced by stopReason when one exists. Example: a
        // revoke with a clean teardown ends FAILED with "VPN_PERMISSION_REVOKED". A plain stop
        // whose dup close throws ends FAILED with "TUN_CLOSE_FAILED". A clean plain stop ends
        // DISCONNECTED with the stored error removed.
        String error = teardownResources();
        String reason = this.stopReason;
        if (reason != null) {
            error = reason;
        }
        if (error == null) {
            this.getSharedPreferences("vpn_safe_state_v1", Context.MODE_PRIVATE)
                    .edit().remove("last_terminal_error").commit();
            VpnStateStore.terminalError = null;
            setStateAndNotify(VpnState.DISCONNECTED, null);
        } else {
            CollectionUtils.saveTerminalError(this, error);
            VpnStateStore.terminalError = error;
            setStateAndNotify(VpnState.FAILED, error);
        }
    }

    /**
     * Self-test used when there is no configuration. A loopback echo server is started, a core is
     * started with SyntheticCoreStartTask against the tunnel, and then the echo is waited for.
     */
    public final void runSyntheticProbe() {
        try {
            // Runs before the server socket is opened, so a missing tunnel fails with
            // "TUN_FD_INVALID" without opening anything.
            int fd = dupTunFd();
            ServerSocket serverSocket = new ServerSocket();
            serverSocket.setReuseAddress(true);
            // Port 0 picks a free ephemeral port with a backlog of 1. The 4000 ms timeout bounds
            // each accept.
            serverSocket.bind(new InetSocketAddress("127.0.0.1", 0), 1);
            serverSocket.setSoTimeout(4000);
            SyntheticEchoServer probe = new SyntheticEchoServer(serverSocket);
            try {
                // Given to the start task. If it is still zero after the start, the probe fails
                // with "SOCKET_PROTECT_NOT_CALLED".
                AtomicInteger protectCount = new AtomicInteger(0);
                CoreController watchdog = this.nativeWatchdog;
                if (watchdog == null) {
                    Checks.throwUninitialized("nativeWatchdog");
                    throw null;
                }
                // The start must finish within 8000 ms, or the watchdog reports
                // "CORE_START_TIMEOUT".
                StopResult result = (StopResult) watchdog.runWithTimeout(
                        "CORE_START_TIMEOUT",
                        8000L,
                        new SyntheticCoreStartTask(fd, probe, this, protectCount));
                if (!result.success) {
                    String failure = result.error;
                    throw new VpnException(failure == null ? "CORE_START_FAILED" : failure);
                }
                if (!isStopRequested()) {
                    boolean echoed = false;
                    int tries = 0;
                    try {
                        // Polls up to four times with 100 ms between checks, so there are three
                        // sleeps and about 300 ms of waiting at most. A stop request or an
                        // interrupt ends the loop early.
                        while (tries < 4 && !isStopRequested()) {
                            if (VpnStateParser.echoCompleted()) {
                                echoed = true;
                                break;
                            }
                            if (++tries < 4) {
                                Thread.sleep(100L);
                            }
                        }
                    } catch (InterruptedException unused) {
                        // Restores the interrupt flag, so isStopRequested below reports the stop
                        // and the failure checks are skipped.
                        Thread.currentThread().interrupt();
                    }
                    if (!isStopRequested()) {
                        if (protectCount.get() == 0) {
                            throw new VpnException("SOCKET_PROTECT_NOT_CALLED");
                        }
                        if (!echoed) {
                            String failure;
                            // Names the furthest stage the echo server reached: nothing reached
                            // it, a bad request, no reply sent, or a reply sent that never came
                            // back.
                            if (!probe.reached) {
                                failure = "SYNTHETIC_ECHO_NOT_REACHED";
                            } else if (!probe.requestValid) {
                                failure = "SYNTHETIC_REQUEST_INVALID";
                            } else if (!probe.responseSent) {
                                failure = "SYNTHETIC_RESPONSE_NOT_SENT";
                            } else {
                                failure = "SYNTHETIC_RESPONSE_NOT_RECEIVED";
                            }
                            throw new VpnException(failure);
                        }
                    }
                }
            } catch (Throwable throwable) {
                // Closes the server while keeping the original error, with any close failure
                // attached to it, and then rethrows it.
                Checks.closeFinally(probe, throwable);
                throw throwable;
            }
            probe.close();
        } catch (Throwable throwable) {
            // Rethrows checked and unchecked failures unchanged, so callers can catch VpnException
            // directly.
            throw sneakyThrow(throwable);
        }
    }

    public final void startCore(ConnectionRequest request, boolean verifyTraffic) {
        try {
            // A null request means the synthetic self-test instead of a real profile.
            if (request == null) {
                runSyntheticProbe();
                return;
            }
            int fd = dupTunFd();
            // Records which step is running, for diagnostics. It moves through startCore,
            // probeTunnelIp and probeTunnelDns.
            VpnStateStore.diagnosticPhase = "startCore";
            CoreController watchdog = this.nativeWatchdog;
            if (watchdog == null) {
                Checks.throwUninitialized("nativeWatchdog");
                throw null;
            }
            StopResult result = (StopResult) watchdog.runWithTimeout(
                    "CORE_START_TIMEOUT",
                    8000L,
                    new CoreStartTask(fd, request, this));
            if (result.success) {
                if (verifyTraffic) {
                    VpnStateStore.diagnosticPhase = "probeTunnelIp";
                    boolean ipAvailable = false;
                    List ipHosts = ListFactory.listOf(new String[]{"1.1.1.1", "8.8.8.8"});
                    Iterator iterator = ipHosts.iterator();
                    while (iterator.hasNext()) {
                        if (probeHost((String) iterator.next())) {
                            ipAvailable = true;
                            break;
                        }
                    }
                    if (ipAvailable) {
                        VpnStateStore.diagnosticPhase = "probeTunnelDns";
                        boolean dnsAvailable = false;
                        List dnsHosts = ListFactory.listOf(new String[]{"cloudflare-dns.com", "dns.google"});
                        Iterator dnsIterator = dnsHosts.iterator();
                        while (dnsIterator.hasNext()) {
                            if (probeHost((String) dnsIterator.next())) {
                                dnsAvailable = true;
                                break;
                            }
                        }
                        if (!dnsAvailable) throw new VpnException("VPN_DNS_UNAVAILABLE");
                    } else throw new VpnException("VPN_PATH_UNAVAILABLE");
                }
            } else {
                // A failed start without its own error code is reported as "CORE_START_FAILED".
                String failure = result.error;
                throw new VpnException(failure == null ? "CORE_START_FAILED" : failure);
            }
        } catch (Throwable throwable) {
            throw sneakyThrow(throwable);
        }
    }

    public final int dupTunFd() throws VpnException {
        ParcelFileDescriptor fd = this.tunFd;
        if (fd == null) throw new VpnException("TUN_FD_INVALID");
        // The previous duplicate is closed first, so at most one duplicate is open. tunFd itself
        // stays with the service.
        closeTunDupFd();
        try {
            ParcelFileDescriptor dupFd = ParcelFileDescriptor.dup(fd.getFileDescriptor());
            this.tunDupFd = dupFd;
            // Returns the raw int descriptor of the duplicate, while tunDupFd keeps it so it can
            // be closed later.
            return dupFd.getFd();
        } catch (IOException ignored) {
            this.tunDupFd = null;
            throw new VpnException("TUN_DUPLICATE_FAILED");
        }
    }

    public final void recover() {
        ConnectionRequest config = this.currentConfig;
        // Without a running configuration there is nothing to restore, and a stop in progress
        // takes precedence.
        if (config == null) return;
        if (VpnStateStore.stateHolder.get() == VpnState.DISCONNECTING) return;
        boolean reloading;
        synchronized (this.lifecycleState) {
            reloading = this.lifecycleState.reloading;
        }
        // A running reload owns the core, so the request is only flagged in recoveryQueued and not
        // submitted.
        if (reloading) {
            this.recoveryQueued.set(true);
            return;
        }
        // compareAndSet lets only one caller submit. Concurrent network events that arrive while a
        // recovery is pending return here.
        if (!this.recoveryInProgress.compareAndSet(false, true)) return;

        // Snapshot passed to the recovery task. Any later network change or teardown bumps
        // generation past it.
        int ownGeneration = this.generation.get();
        setStateAndNotify(VpnState.RECOVERING, null);
        updateNotification(R.string.vpn_recovering);
        try {
            ExecutorService executor = this.operationExecutor;
            if (executor != null) {
                this.operationFuture = executor.submit(new VpnStateRunnable(this, config, ownGeneration, 1));
            } else {
                Checks.throwUninitialized("operationExecutor");
                throw null;
            }
        } catch (RejectedExecutionException unused) {
            // The claim is released before failAndStop, which also resets it during teardown.
            this.recoveryInProgress.set(false);
            failAndStop("SERVICE_STOPPED");
        }
    }

    public final Network refreshNetworks() {
        CoreController cache = this.networkCapabilitiesCache;
        // The cache is rebuilt from scratch on every call.
        synchronized (cache) {
            ((LinkedHashMap) cache.map).clear();
            cache.value = null;
        }
        Network activeNetwork = this.connectivityManager.getActiveNetwork();
        // The active network is inserted first if usable, and every other usable network after it.
        // The active one may be put a second time in the loop below.
        if (activeNetwork != null && isUsableNetwork(this, activeNetwork)) {
            NetworkCapabilities capabilities = this.connectivityManager.getNetworkCapabilities(activeNetwork);
            if (capabilities != null) {
                cache.put(activeNetwork, toNetworkInfo(capabilities));
            }
        }
        Network[] allNetworks = this.connectivityManager.getAllNetworks();
        ArrayList<Network> usableNetworks = new ArrayList<>();
        for (Network network : allNetworks) {
            if (isUsableNetwork(this, network)) {
                usableNetworks.add(network);
            }
        }
        for (Network network : usableNetworks) {
            NetworkCapabilities capabilities = this.connectivityManager.getNetworkCapabilities(network);
            if (capabilities == null) {
                continue;
            }
            cache.put(network, toNetworkInfo(capabilities));
        }
        Object preferred;
        // Which network ends up in value is decided by CoreController.put during the inserts
        // above. It is read under the same lock that guards the clear.
        synchronized (cache) {
            preferred = cache.value;
        }
        return (Network) preferred;
    }

    public final void registerNetworkCallback() {
        if (this.networkCallbackRegistered) return;
        // Matches isUsableNetwork: networks with internet capability that are not themselves a
        // VPN.
        NetworkRequest networkRequest = new NetworkRequest.Builder()
                .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                .addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
                .build();
        connectivityManager.registerNetworkCallback(networkRequest, this.networkCallback);
        this.networkCallbackRegistered = true;
    }

    public final void scheduleHealthCheck() {
        Future future = this.healthFuture;
        // Replacing the previous future keeps a single periodic check.
        if (future != null) future.cancel(false);
        this.healthFuture = null;
        // The first run comes after 15 seconds. Each later run starts 15 seconds after the
        // previous one finishes, so slow checks never overlap.
        this.healthFuture = this.healthExecutor.scheduleWithFixedDelay(new ServiceAction(this, 2), 15L, 15L, TimeUnit.SECONDS);
    }

    public final boolean reloadConfig(boolean synthetic) {
        ConnectionRequest pending;
        synchronized (PendingPlanStore.lock) {
            // Takes and clears the plan in one locked step, so a plan is applied at most once.
            pending = PendingPlanStore.pendingPlan;
            PendingPlanStore.pendingPlan = null;
        }
        // Without a plan, only a synthetic request can reload, and it reloads into the self-test
        // (startCore with null).
        boolean syntheticReload = pending == null && synthetic;
        ConnectionRequest config = this.currentConfig;
        // Nothing to apply: the core is untouched, and the result is true with only the non-fatal
        // reload error recorded.
        if (pending == null && !syntheticReload) {
            VpnStateStore.terminalError = "CONFIGURATION_RELOAD_FAILED";
            return true;
        }
        Future future = this.healthFuture;
        if (future != null) future.cancel(false);
        this.healthFuture = null;
        // The old core must stop before a new one starts. A failed stop is fatal, and the missing
        // code defaults to "CORE_STOP_FAILED".
        StopResult stop = stopCoreWithTimeout();
        if (!stop.success) {
            String failure = stop.error;
            this.failAndStop(failure == null ? "CORE_STOP_FAILED" : failure);
            return false;
        }

        this.closeTunDupFd();
        try {
            // A 200 ms pause between stopping and starting the core. An interrupt keeps the flag
            // set, so the next isStopRequested reports the stop.
            Thread.sleep(200L);
        } catch (InterruptedException unused) {
            Thread.currentThread().interrupt();
        }
        if (!isStopRequested()) {
            try {
                this.startCore(pending, true);
                // A stop that arrives during the start means the new configuration is not
                // committed, and the method falls through to false.
                if (!isStopRequested()) {
                    this.currentConfig = pending;
                    VpnStateStore.terminalError = null;
                    this.getSharedPreferences("vpn_safe_state_v1", Context.MODE_PRIVATE)
                            .edit().remove("last_terminal_error").commit();
                    VpnStateStore.reloadCount++;
                    return true;
                }
            } catch (Exception throwable) {
                // Only VpnException and runtime failures trigger rollback; anything else is
                // rethrown unchanged.
                if (!(throwable instanceof VpnException) && !(throwable instanceof RuntimeException)) {
                    throw sneakyThrow(throwable);
                }
                if (!isStopRequested()) {
                    stop = stopCoreWithTimeout();
                    if (!stop.success) {
                        String failure = stop.error;
                        this.failAndStop(failure == null ? "CORE_STOP_FAILED" : failure);
                        return false;
                    }
                    this.closeTunDupFd();
                    try {
                        Thread.sleep(200L);
                    } catch (InterruptedException unused) {
                        Thread.currentThread().interrupt();
                    }
                    // Rollback needs the configuration captured before the reload. A missing one
                    // is fatal, unless this was a synthetic reload, which rolls back to the
                    // self-test.
                    if (config == null && !syntheticReload) {
                        this.failAndStop("CONFIGURATION_ROLLBACK_FAILED");
                        return false;
                    }
                    boolean rollbackOk = false;
                    // At most two rollback starts. Example: the first start fails, tries becomes
                    // 1, the core is stopped and the start retried. The second fails, tries
                    // becomes 2 and the loop ends, giving "CONFIGURATION_ROLLBACK_FAILED". A
                    // failed stop between attempts also ends the loop.
                    for (int tries = 0; tries < 2; ) {
                        try {
                            this.startCore(config, true);
                            rollbackOk = true;
                            break;
                        } catch (Exception ignored) {
                            if (++tries >= 2 || isStopRequested()) break;
                            stop = stopCoreWithTimeout();
                            if (!stop.success) break;
                            this.closeTunDupFd();
                            try {
                                Thread.sleep(200L);
                            } catch (InterruptedException ignored2) {
                                Thread.currentThread().interrupt();
                            }
                        }
                    }
                    if (isStopRequested()) return false;
                    if (!rollbackOk) {
                        this.failAndStop("CONFIGURATION_ROLLBACK_FAILED");
                        return false;
                    }
                    // Rolled back: the old configuration is running again, so the result is true
                    // with "CONFIGURATION_RELOAD_FAILED" kept as a non-fatal error.
                    this.currentConfig = config;
                    VpnStateStore.terminalError = "CONFIGURATION_RELOAD_FAILED";
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * The address to probe for host: by default the host itself at port, or the one that the
     * setting cytatec.probe.<host> ("host:port") gives.
     */
    public static InetSocketAddress probeAddress(String host, int port) {
        // Example: for host "dns.google" with no setting, the string "dns.google:443" splits into
        // the name and port 443. The InetSocketAddress constructor then tries to resolve the name.
        String[] target = System.getProperty("cytatec.probe." + host, host + ":" + port).split(":");
        return new InetSocketAddress(target[0], Integer.parseInt(target[1]));
    }

    /**
     * A probe succeeds on a completed TCP handshake to port 443 within 800 ms. A pending stop
     * makes it fail at once. The setting cytatec.probe.<host> ("host:port") points the probe at
     * another address, such as this machine in tests.
     */
    public final boolean probeHost(String host) {
        if (isStopRequested()) return false;
        try {
            Socket socket = new Socket();
            try {
                // A failed name resolution, a refused connection or a timeout all throw, and the
                // probe counts as failed.
                socket.connect(probeAddress(host, 443), 800);
            } catch (Throwable throwable) {
                // Closes the socket while keeping the connect error as the primary one, then
                // rethrows it.
                Checks.closeFinally(socket, throwable);
                throw throwable;
            }
            socket.close();
            return true;
        } catch (IOException | RuntimeException ignored) {
            return false;
        }
    }

    public final void setStateAndNotify(VpnState state, String errorCode) {
        VpnStateStore.stateHolder.set(state);
        // A null errorCode leaves the previous terminal error in place.
        if (errorCode != null) VpnStateStore.terminalError = errorCode;
        ContentResolver resolver = this.getContentResolver();
        String uriString = "content://" + this.getPackageName() + ".vpn-status";
        Uri uri = Uri.parse(uriString);
        // Observers of the package's ".vpn-status" content URI are told to re-read the state.
        resolver.notifyChange(uri, null);
    }

    public final void updateNotification(int textRes) {
        NotificationManager manager = getSystemService(NotificationManager.class);
        // Uses the same id 1042 as startForeground, so the foreground notification is replaced in
        // place.
        manager.notify(1042, buildNotification(textRes));
    }

    public final Notification buildNotification(int textRes) {
        // FLAG_IMMUTABLE is required for PendingIntents on recent Android versions. The request
        // codes 0 and 1 keep the open and stop intents separate.
        PendingIntent contentIntent = PendingIntent.getActivity(
                this,
                0,
                getPackageManager().getLaunchIntentForPackage(getPackageName()),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        PendingIntent stopIntent = PendingIntent.getService(this, 1, VpnStateParser.createStopIntent(this), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        String profileName = "";
        ConnectionRequest config = this.currentConfig;
        // The profile name is shown only with the connected text and only when it is non-empty,
        // appended after " · ".
        if (textRes == R.string.vpn_connected && config != null && config.displayName != null) {
            profileName = config.displayName;
        }
        String contentText = getString(textRes) + (profileName.length() > 0 ? (" \u00b7 " + profileName) : profileName);
        Notification notification = new Notification.Builder(this, "vpn_connection")
                .setSmallIcon(R.drawable.ic_vpn_status)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(contentText)
                .setContentIntent(contentIntent)
                .setCategory(Notification.CATEGORY_SERVICE)
                .setVisibility(Notification.VISIBILITY_PRIVATE)
                .addAction(new Notification.Action.Builder(null, getString(R.string.vpn_disconnect), stopIntent).build())
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .build();
        return notification;
    }

    /**
     * Resources are released before the error is saved and published. stopForeground with
     * STOP_FOREGROUND_REMOVE also removes the notification.
     */
    public final void failAndStop(String reason) {
        teardownResources();
        CollectionUtils.saveTerminalError(this, reason);
        VpnStateStore.terminalError = reason;
        setStateAndNotify(VpnState.FAILED, reason);
        stopForeground(STOP_FOREGROUND_REMOVE);
        stopSelf();
    }

    public final String teardownResources() {
        // Releases everything the tunnel holds and returns the first error seen, or null. Each
        // field is nulled as it is released, so the method can run again, for example from
        // failAndStop and then onDestroy.
        ScheduledFuture future = this.healthFuture;
        if (future != null) future.cancel(false);
        this.healthFuture = null;
        this.currentConfig = null;
        // Resetting both recovery flags here allows a fresh recovery after a new connect.
        this.recoveryInProgress.set(false);
        this.recoveryQueued.set(false);
        ScheduledFuture timer = this.recoveryTimer;
        if (timer != null) timer.cancel(false);
        this.recoveryTimer = null;
        if (this.networkCallbackRegistered) {
            try {
                this.connectivityManager.unregisterNetworkCallback(this.networkCallback);
            } catch (IllegalArgumentException ignored) {
            }
            this.networkCallbackRegistered = false;
        }
        this.underlyingNetwork = null;
        CoreController cache = this.networkCapabilitiesCache;
        synchronized (cache) {
            ((LinkedHashMap) cache.map).clear();
            cache.value = null;
        }
        // Makes any recovery task still holding the old generation stale.
        this.generation.incrementAndGet();

        // The core is stopped before the tunnel descriptors are closed. A core stop error takes
        // precedence over any close error.
        StopResult stop = stopCoreWithTimeout();
        String closeError = stop.error;

        try {
            if (this.tunDupFd != null) this.tunDupFd.close();
        } catch (IOException ignored) {
            // A close failure is reported only when nothing failed earlier. Example: a clean core
            // stop plus a throwing dup close returns "TUN_CLOSE_FAILED".
            if (closeError == null) closeError = "TUN_CLOSE_FAILED";
        } finally {
            this.tunDupFd = null;
        }

        try {
            if (this.tunFd != null) this.tunFd.close();
        } catch (IOException ignored) {
            if (closeError == null) closeError = "TUN_CLOSE_FAILED";
        } finally {
            this.tunFd = null;
            VpnStateStore.tunnelCreated = false;
        }

        File runtimeFile = new File(getCacheDir(), "vpn-runtime.json");
        // The result of the delete is ignored, so a missing file is fine.
        runtimeFile.delete();
        return closeError;
    }

    // Arms the watchdog while the core stops and disarms it once stopping has returned.
    private StopResult stopCoreWithTimeout() {
        CoreController watchdog = this.nativeWatchdog;
        if (watchdog == null) {
            Checks.throwUninitialized("nativeWatchdog");
            throw null;
        }
        // The same flag is handed to the timeout task, which is scheduled to report
        // "CORE_STOP_TIMEOUT" after 6000 ms.
        AtomicBoolean armed = new AtomicBoolean(true);
        Future timeout = ((ScheduledExecutorService) watchdog.value)
                .schedule(new VpnCommand(armed, watchdog, "CORE_STOP_TIMEOUT", 3), 6000L, TimeUnit.MILLISECONDS);
        try {
            return XrayController.stopXrayLocked();
        } finally {
            // The timeout is cancelled only when this side flips armed from true to false.
            if (armed.compareAndSet(true, false)) {
                timeout.cancel(false);
            }
        }
    }

    public final void closeTunDupFd() {
        try {
            // Close errors are ignored here, and the field is nulled even when close throws.
            if (this.tunDupFd != null) this.tunDupFd.close();
        } catch (IOException ignored) {
        } finally {
            this.tunDupFd = null;
        }
    }

    public final boolean isStopRequested() {
        boolean stopRequested;
        synchronized (this.lifecycleState) {
            stopRequested = this.lifecycleState.stopRequested;
        }
        // An interrupt counts as a stop, so cancel(true) and shutdownNow also end the operation in
        // progress.
        return stopRequested || Thread.currentThread().isInterrupted();
    }

    public static PhysicalNetworkState toNetworkInfo(NetworkCapabilities capabilities) {
        // Transport precedence is ethernet, then Wi-Fi, then cellular. Example: a network
        // reporting both Wi-Fi and cellular transports is classed as WIFI.
        return new PhysicalNetworkState(
                capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET),
                capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED),
                capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_CAPTIVE_PORTAL),
                capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)
                        ? NetworkTransport.ETHERNET
                        : capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
                        ? NetworkTransport.WIFI
                        : capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)
                        ? NetworkTransport.CELLULAR
                        : NetworkTransport.OTHER);
    }

    // Rethrows checked exceptions without declaring them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The declared RuntimeException return lets callers write "throw sneakyThrow(t)", so the
        // compiler treats that branch as ending.
        throw (T) thrown;
    }
}
