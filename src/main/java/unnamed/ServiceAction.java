package unnamed;

import android.app.Service;

import xyz.cytatec.client.CytatecVpnService;

/**
 * A scheduled or queued action of the service: kind 0 stops, kind 1 ends a network outage, kind 2
 * is the health check.
 */
public final class ServiceAction implements Runnable {
    public final CytatecVpnService service;
    public final int kind;

    public ServiceAction(CytatecVpnService service, int kind) {
        this.service = service;
        this.kind = kind;
    }

    @Override
    public final void run() {
        CytatecVpnService service = this.service;
        switch (this.kind) {
            case 0: {
                service.reportTerminalState();
                service.stopReason = null;
                synchronized (service) {
                    synchronized (service.lifecycleState) {
                        service.lifecycleState.stopping = false;
                    }
                    // A start that arrived while stopping runs now instead of ending the service.
                    if (service.startPending.getAndSet(false)) {
                        service.connect(service.syntheticTestEnabled.getAndSet(false));
                        return;
                    }
                    service.stopForeground(Service.STOP_FOREGROUND_REMOVE);
                    // With the newest start id of the stop requests, a start that came later keeps
                    // the service.
                    int startId = service.stopStartId.getAndSet(0);
                    if (startId != 0) {
                        service.stopSelf(startId);
                    } else {
                        service.stopSelf();
                    }
                }
                return;
            }
            case 1:
                // The outage lasted 15 seconds. Without a network by now, the VPN fails.
                if (service.underlyingNetwork == null && !service.isStopRequested()) {
                    CytatecVpnService.shutdownVpn(service, "NETWORK_UNAVAILABLE", null, 2);
                }
                return;
            default:
                // Only a connected tunnel is checked. A core that has stopped is restarted
                // through recovery; without a plan to recover with, the VPN fails.
                if (service.isStopRequested() || VpnStateStore.stateHolder.get() != VpnState.CONNECTED
                        || XrayController.isXrayRunning()) {
                    return;
                }
                if (service.currentConfig != null) {
                    service.recover();
                } else {
                    CytatecVpnService.shutdownVpn(service, "CORE_STATE_INVALID", null, 2);
                }
        }
    }
}
