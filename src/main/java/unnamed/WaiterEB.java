/*
 * Wraps one Event in a final field, and toString prints it as WaiterEB(event).
 */
package unnamed;

public final class WaiterEB {
    public final Event event;

    public WaiterEB(Event event) {
        this.event = event;
    }

    @Override
    public final String toString() {
        return "WaiterEB(" + event + ")";
    }
}
