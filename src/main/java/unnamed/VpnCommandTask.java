package unnamed;

import xyz.cytatec.client.CytatecVpnService;
import xyz.cytatec.client.R;

/**
 * An operation of the service, run on its operation executor: kind 1 connects, kind 0 reloads
 * the pending plan. The lifecycle flag the operation set is cleared when it ends, however it
 * ends.
 */
public final class VpnCommandTask implements Runnable {
    public final CytatecVpnService service;
    public final boolean synthetic;
    public final int kind;

    public VpnCommandTask(CytatecVpnService service, boolean synthetic, int kind) {
        this.service = service;
        this.synthetic = synthetic;
        this.kind = kind;
    }

    @Override
    public final void run() {
        CytatecVpnService service = this.service;
        // The flag is cleared and the outcome published under the service's lock, which the
        // commands take too, so a command never sees the one without the other: a reload asked for
        // on seeing CONNECTED is not refused as overlapping.
        boolean connected = false;
        try {
            // The start action reports its own failures and returns true only for a finished start
            // with no stop requested. A reload's false means the failure or the stop path has
            // already taken over; a kept service is CONNECTED again, with the reload error left for
            // the UI.
            connected = this.kind == 1 ? (Boolean) new VpnStartAction(service, this.synthetic).invoke()
                    : service.reloadConfig(this.synthetic);
        } finally {
            synchronized (service) {
                synchronized (service.lifecycleState) {
                    if (this.kind == 1) {
                        service.lifecycleState.starting = false;
                    } else {
                        service.lifecycleState.reloading = false;
                    }
                }
                if (connected && !service.isStopRequested()) {
                    service.setStateAndNotify(VpnState.CONNECTED, null);
                    service.updateNotification(R.string.vpn_connected);
                    service.scheduleHealthCheck();
                }
            }
        }
        // A recovery asked for during the reload runs now.
        if (this.kind != 1 && service.recoveryQueued.getAndSet(false) && !service.isStopRequested()) {
            service.recover();
        }
    }
}
