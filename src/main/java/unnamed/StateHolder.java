package unnamed;

/**
 * Holds the current VPN state. The provider's binder threads, the service's workers and the main
 * thread all read it, so the field is volatile.
 */
public final class StateHolder {
    private volatile VpnState state = VpnState.DISCONNECTED;

    public VpnState get() {
        return state;
    }

    public void set(VpnState state) {
        this.state = state;
    }
}
