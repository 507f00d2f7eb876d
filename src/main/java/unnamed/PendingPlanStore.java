package unnamed;

/**
 * The plan handed from the status provider to the service: the provider stores it, the service's
 * start or reload takes it. Both sides hold lock while they touch pendingPlan.
 */
public final class PendingPlanStore {
    private PendingPlanStore() {
    }

    public static final Object lock = new Object();
    public static ConnectionRequest pendingPlan;
}
