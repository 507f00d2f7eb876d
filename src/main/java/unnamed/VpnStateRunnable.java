/*
 * Runs one of three jobs picked by mode, and each job reads owner, arg and count in its own way.
 * Mode 0 hands arg to the callback held by a TaskHolder. Mode 1 restarts the core of a
 * CytatecVpnService: it stops the core under a 6-second watchdog, starts it again, and marks the
 * VPN connected only if the service generation still equals count. Any other mode lets a
 * MainActivity poll the bound service's status, retrying up to count times at 200 ms. When the
 * service reports it is no longer active, that mode stores the new state and posts a UI update.
 */
package unnamed;

import android.content.ContextWrapper;
import android.os.IBinder;

import java.util.Map;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import xyz.cytatec.client.CytatecVpnService;
import xyz.cytatec.client.MainActivity;
import xyz.cytatec.client.R;

public final class VpnStateRunnable implements Runnable {
    public final int mode;

    public final Object owner;

    public final Object arg;

    /**
     * In mode 1 this is the service generation captured when the task was made; in other non-zero
     * modes it is the number of retries left; mode 0 stores it but never reads it.
     */
    public final int count;

    public VpnStateRunnable(TaskHolder owner, int count, Object arg) {
        this.mode = 0;

        this.owner = owner;

        this.count = count;
        this.arg = arg;
    }

    /**
     * Used for every non-zero mode; note that arg comes before count here, unlike in the
     * TaskHolder constructor.
     */
    public VpnStateRunnable(ContextWrapper owner, Object arg, int count, int mode) {
        this.mode = mode;

        this.owner = owner;

        this.arg = arg;
        this.count = count;
    }

    @Override

    public final void run() {
        switch (mode) {
            case 0:
                ((ResultCallback) ((TaskHolder) owner).callback).onResult(arg);

                return;

            case 1: {
                CytatecVpnService service = (CytatecVpnService) owner;
                ConnectionRequest request = (ConnectionRequest) arg;
                try {
                    // VpnException can come from code that does not declare it
                    if (false) {
                        throw (VpnException) null;
                    }
                    // Nothing is restarted once a stop was requested or no underlying network
                    // remains; the finally block still clears the recovery flags.
                    if (service.isStopRequested() || service.underlyingNetwork == null) {
                        return;
                    }
                    CoreController watchdog = service.nativeWatchdog;
                    if (watchdog == null) {
                        Checks.throwUninitialized("nativeWatchdog");
                        throw null;
                    }
                    AtomicBoolean stopPending = new AtomicBoolean(true);
                    // Queues a CORE_STOP_TIMEOUT command on the watchdog executor to run after
                    // 6000 ms and shares stopPending with it, while stopXrayLocked runs on this
                    // thread.
                    Future forceStopFailureFuture = ((ScheduledExecutorService) watchdog.value)
                            .schedule(new VpnCommand(stopPending, watchdog, "CORE_STOP_TIMEOUT", 3), 6000L,
                                    TimeUnit.MILLISECONDS);
                    StopResult result;
                    try {
                        result = XrayController.stopXrayLocked();
                    } finally {
                        // The compare-and-set clears stopPending at most once, and the future is
                        // cancelled only when this thread clears it first, so a finished stop does
                        // not leave the timeout queued.
                        if (stopPending.compareAndSet(true, false)) {
                            forceStopFailureFuture.cancel(false);
                        }
                    }

                    if (!result.success) {
                        String code = result.error;
                        // A failed stop that carries no error code is reported as
                        // CORE_STOP_FAILED.
                        service.failAndStop(code == null ? "CORE_STOP_FAILED" : code);
                        return;
                    }

                    // A stop may have been requested while the core was stopping, so this is
                    // checked again before the core starts.
                    if (service.isStopRequested()) {
                        return;
                    }

                    service.startCore(request, true);
                    // The generation check keeps a stale task from claiming CONNECTED: with count
                    // 3 and generation already 4, startCore has run, but the state, notification
                    // and health check are left to the newer work.
                    if (!service.isStopRequested() && service.generation.get() == count) {
                        service.setStateAndNotify(VpnState.CONNECTED, null);
                        service.updateNotification(R.string.vpn_connected);
                        service.scheduleHealthCheck();
                    }
                } catch (VpnException vpnException) {
                    // Errors are reported only for the current generation, so a stale task cannot
                    // stop a newer connection; any other runtime error maps to
                    // NETWORK_RECOVERY_FAILED.
                    if (!service.isStopRequested() && service.generation.get() == count) {
                        service.failAndStop(vpnException.code);
                    }
                } catch (RuntimeException runtimeException) {
                    if (!service.isStopRequested() && service.generation.get() == count) {
                        service.failAndStop("NETWORK_RECOVERY_FAILED");
                    }
                } finally {
                    // These are reset on every exit, including the early returns, so that a later
                    // recovery can start.
                    service.operationFuture = null;
                    service.recoveryInProgress.set(false);
                    // If the generation moved on during this run and a network is still present,
                    // another recover pass starts at once.
                    if (!service.isStopRequested() && service.underlyingNetwork != null
                            && service.generation.get() != count) {
                        service.recover();
                    }
                }
                return;
            }

            default: {
                MainActivity activity = (MainActivity) owner;
                IBinder binder = (IBinder) arg;
                int retries = count;

                if (!activity.destroyed) {
                    KeyValue binding = activity.deathLink;
                    // Acts only while binder is still the one held in deathLink; a binder from an
                    // older binding compares unequal and the task simply ends.
                    if ((binding != null ? (IBinder) binding.key : null) == binder) {
                        StateHolder holder = VpnStateStore.stateHolder;
                        VpnState current = holder.get();
                        // Polling only matters while the stored state says the VPN is active or
                        // winding down.
                        if (current == VpnState.CONNECTED || current == VpnState.CONNECTING
                                || current == VpnState.RECOVERING || current == VpnState.DISCONNECTING) {
                            Map status = activity.queryStatus();
                            if (!Checks.areEqual(status.get("ok"), Boolean.TRUE)) {
                                // Service not answering yet: retry a limited number of times
                                if (retries > 0) {
                                    // Each repost carries retries minus one, so a count of 5
                                    // allows at most five more queries 200 ms apart before the
                                    // task stops without an update.
                                    activity.workerHandler.postDelayed(
                                            new VpnStateRunnable(activity, binder, retries - 1, 2), 200L);
                                }
                            } else {
                                Object stateValue = status.get("state");
                                String stateCode = stateValue instanceof String ? (String) stateValue : null;
                                VpnState reported = VpnStateParser.parse(stateCode);
                                // Any reported state other than connecting, connected or
                                // recovering is treated as a lost connection; an unparsable state
                                // becomes DISCONNECTED and a missing code becomes
                                // VPN_PROCESS_LOST.
                                if (reported != VpnState.CONNECTING && reported != VpnState.CONNECTED
                                        && reported != VpnState.RECOVERING) {
                                    String code = null;
                                    Object codeValue = status.get("code");
                                    if (codeValue instanceof String) {
                                        code = (String) codeValue;
                                    }
                                    if (code == null) {
                                        code = "VPN_PROCESS_LOST";
                                    }
                                    if (reported == null) {
                                        reported = VpnState.DISCONNECTED;
                                    }
                                    // The shared store is updated on this worker thread, and the
                                    // same state and code go to the main thread as a map for
                                    // UiTask.
                                    VpnStateStore.lastCode = code;
                                    holder.set(reported);

                                    Map update = MapFactory.mapOf(
                                            new KeyValue("ok", Boolean.TRUE),
                                            new KeyValue("state", reported.wireName),
                                            new KeyValue("code", code));
                                    if (Checks.areEqual(update.get("ok"), Boolean.TRUE)) {
                                        activity.mainHandler.post(new UiTask(0, activity, update));
                                    }
                                }
                            }
                        }
                    }
                }
                return;
            }
        }
    }
}
