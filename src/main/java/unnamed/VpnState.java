package unnamed;

/**
 * The VPN's states.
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
