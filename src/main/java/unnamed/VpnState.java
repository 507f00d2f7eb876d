package unnamed;

/**
 * The VPN's states. The ordinals are read as numbers: the activity watches the VPN process while
 * the state is 2 to 5, and the service recovers from 3 and 4, so the order must not change.
 */
public enum VpnState {
    DISCONNECTED("disconnected"),
    REQUESTING_PERMISSION("requesting_permission"),
    CONNECTING("connecting"),
    CONNECTED("connected"),
    RECOVERING("recovering"),
    DISCONNECTING("disconnecting"),
    FAILED("failed");

    /** The name the UI and the status provider use for this state. */
    public final String wireName;

    VpnState(String wireName) {
        this.wireName = wireName;
    }
}
