package unnamed;

import java.util.concurrent.ThreadFactory;

/**
 * Names the service's threads by kind: 0 runs operations, 1 health checks and outage timers, 2
 * the core watchdog. They are daemons, so they never keep the process alive.
 */
public final class ServiceThreadFactory implements ThreadFactory {
    public final int kind;

    public ServiceThreadFactory(int kind) {
        this.kind = kind;
    }

    @Override
    public final Thread newThread(Runnable runnable) {
        String name = kind == 0 ? "cytatec-vpn-operation" : kind == 1 ? "cytatec-vpn-health" : "cytatec-vpn-watchdog";
        Thread thread = new Thread(runnable, name);
        thread.setDaemon(true);
        return thread;
    }
}
