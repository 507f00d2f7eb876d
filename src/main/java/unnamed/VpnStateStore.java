package unnamed;

/**
 * The VPN's shared state, one copy per process. In the VPN process the service writes it and the
 * status provider reports it; in the app's process the activity keeps its own view in it.
 */
public final class VpnStateStore {
    private VpnStateStore() {
    }

    public static final StateHolder stateHolder = new StateHolder();
    /** The service's error code for the last failure, or null. */
    public static volatile String terminalError;
    /** The activity's own code for its last failure, or null. */
    public static volatile String lastCode;
    /** The step the service reached last, for diagnostics. */
    public static volatile String diagnosticPhase;
    /** Whether the tunnel interface is up. */
    public static volatile boolean tunnelCreated;
    /** Completed reloads since the process started. */
    public static volatile int reloadCount;
    /** Tunnel interfaces established since the process started. */
    public static volatile int tunEstablishmentCount;
}
