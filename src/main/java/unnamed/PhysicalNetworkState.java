/*
 * Immutable snapshot of a network's internet capability, validation and captive-portal flags plus
 * its transport, with value equality over all four fields.
 */
package unnamed;

public final class PhysicalNetworkState {
    public final boolean hasInternet;
    public final boolean validated;
    public final boolean captivePortal;
    public final NetworkTransport transport;

    public PhysicalNetworkState(boolean hasInternet, boolean validated, boolean captivePortal, NetworkTransport transport) {
        this.hasInternet = hasInternet;
        this.validated = validated;
        this.captivePortal = captivePortal;
        this.transport = transport;
    }

    public final boolean equals(Object obj) {
        if (this != obj) {
            // The transport is compared by reference, not through equals.
            return obj instanceof PhysicalNetworkState && this.hasInternet == ((PhysicalNetworkState) obj).hasInternet && this.validated == ((PhysicalNetworkState) obj).validated && this.captivePortal == ((PhysicalNetworkState) obj).captivePortal && this.transport == ((PhysicalNetworkState) obj).transport;
        }
        return true;
    }

    public final int hashCode() {
        // The transport is hashed without a null check, so hashCode needs a non-null transport
        // even though equals and toString accept null.
        return (((((Boolean.hashCode(this.hasInternet) * 31) + Boolean.hashCode(this.validated)) * 31) + Boolean.hashCode(this.captivePortal)) * 31) + this.transport.hashCode();
    }

    public final String toString() {
        return "PhysicalNetworkState(hasInternet=" + this.hasInternet + ", validated=" + this.validated + ", captivePortal=" + this.captivePortal + ", transport=" + this.transport + ')';
    }
}
